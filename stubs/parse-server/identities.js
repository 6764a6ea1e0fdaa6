// Local sign-in identities (stand-in for the accounts that Facebook and Weibo hold): kept in
// memory and in identities.json in the working directory, so they survive a restart.
// Registered through POST /local/identities; read by facebook-auth.js and the /weibo/2 routes.
const fs = require('fs');
const path = require('path');

const FILE = path.resolve('identities.json');
const byKey = new Map();

if (fs.existsSync(FILE)) {
  for (const identity of JSON.parse(fs.readFileSync(FILE, 'utf8'))) {
    byKey.set(`${identity.provider}:${identity.id}`, identity);
  }
}

function save() {
  fs.writeFileSync(`${FILE}.tmp`, JSON.stringify([...byKey.values()], null, 2));
  fs.renameSync(`${FILE}.tmp`, FILE);
}

// Adds or replaces the identity with the same provider and id.
function register(identity) {
  byKey.set(`${identity.provider}:${identity.id}`, identity);
  save();
}

function find(provider, id) {
  return byKey.get(`${provider}:${id}`);
}

function findByToken(provider, token) {
  return [...byKey.values()].find(i => i.provider === provider && i.token === token);
}

module.exports = { register, find, findByToken };
