// Stand-in for Weibo's web API (api.weibo.com/2 and upload.api.weibo.com/2), mounted at /weibo/2:
// GET users/show.json answers the local weibo identity (POST /local/identities) that holds the
// access_token; POST statuses/upload.json (multipart: source, access_token, status, pic) stores
// the status in memory and in statuses.json in the working directory.
const fs = require('fs');
const path = require('path');
const express = require('express');
const Busboy = require('busboy');
const identities = require('./identities');

const STATUSES_FILE = path.resolve('statuses.json');
const statuses = fs.existsSync(STATUSES_FILE) ? JSON.parse(fs.readFileSync(STATUSES_FILE, 'utf8')) : [];

// A 1x1 PNG, the avatar of an identity registered without a picture URL.
const DEFAULT_AVATAR = Buffer.from(
  'iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==',
  'base64');

// Weibo answers an unknown or expired token with HTTP 400 and this body (21332 = invalid token).
function tokenError(res) {
  res.status(400).json({ error: 'invalid_access_token', error_code: 21332 });
}

const router = express.Router();

router.get('/users/show.json', (req, res) => {
  const identity = identities.findByToken('weibo', req.query.access_token);
  if (!identity) return tokenError(res);
  res.json({
    idstr: String(identity.id),
    screen_name: identity.screen_name || identity.name || '',
    gender: identity.gender || 'n',
    avatar_hd: identity.avatar_hd || identity.profile_image_url
      || `${req.protocol}://${req.get('host')}${req.baseUrl}/avatar.png`,
  });
});

router.get('/avatar.png', (req, res) => res.type('png').send(DEFAULT_AVATAR));

router.post('/statuses/upload.json', (req, res) => {
  const fields = {};
  let pic = null;
  const busboy = Busboy({ headers: req.headers, limits: { fileSize: 5 * 1024 * 1024 } });
  busboy.on('field', (name, value) => { fields[name] = value; });
  busboy.on('file', (name, stream, info) => {
    let size = 0;
    stream.on('data', chunk => { size += chunk.length; });
    stream.on('end', () => {
      if (name === 'pic') pic = { filename: info.filename, mimeType: info.mimeType, size };
    });
  });
  busboy.on('close', () => {
    const identity = identities.findByToken('weibo', fields.access_token);
    if (!identity) return tokenError(res);
    const id = statuses.length + 1;
    statuses.push({ id, idstr: String(id), text: fields.status, uid: String(identity.id),
      source: fields.source, pic, created_at: new Date().toISOString() });
    fs.writeFileSync(STATUSES_FILE, JSON.stringify(statuses, null, 2));
    res.json({ id });
  });
  busboy.on('error', () => {
    if (!res.headersSent) res.status(400).json({ error: 'bad multipart body', error_code: 10008 });
  });
  req.pipe(busboy);
});

module.exports = router;
