// Stand-in for a real mail service (the parse-server emailAdapter): nothing is sent. Each mail
// is written as JSON to mail/<to>-<timestamp>-<n>.json in the working directory, with the keys
// to, subject, text and (for password reset mails) link.
const fs = require('fs');
const path = require('path');

const MAIL_DIR = path.resolve('mail');
let counter = 0;

function writeMail(mail) {
  fs.mkdirSync(MAIL_DIR, { recursive: true });
  const safeTo = String(mail.to || 'unknown').replace(/[^A-Za-z0-9@._+-]/g, '_');
  const file = path.join(MAIL_DIR, `${safeTo}-${Date.now()}-${counter++}.json`);
  fs.writeFileSync(file, JSON.stringify(mail, null, 2));
}

function linkMail(subject, { link, appName, user }) {
  const to = user.get('email') || user.get('username');
  writeMail({ to, subject: `${subject} for ${appName}`, text: `${subject}: ${link}`, link });
}

module.exports = {
  sendMail: async ({ to, subject, text }) => writeMail({ to, subject, text }),
  sendPasswordResetEmail: async options => linkMail('Password reset', options),
};
