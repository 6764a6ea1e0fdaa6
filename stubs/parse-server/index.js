// Local backend for the app: parse-server (PostgreSQL with PostGIS) at http://127.0.0.1:1337/parse,
// plus local stand-in routes on the same server: POST /local/identities, /weibo/2/...,
// GET /facebook/:id/picture, GET /ipgeo.
// Start it from this folder (files/, mail/, logs/ and statuses.json are kept in the working
// directory); start.sh does that.
const express = require('express');
const { ParseServer, FileSystemAdapter } = require('parse-server');
const identities = require('./identities');

const HOST = '127.0.0.1';
const PORT = 1337;
const SERVER_URL = `http://${HOST}:${PORT}/parse`;

const config = {
  appId: 'YOUR_PARSE_APPLICATION_ID',
  clientKey: 'YOUR_PARSE_CLIENT_KEY',
  restAPIKey: 'local-rest-api-key',
  masterKey: 'local-master-key',
  databaseURI: process.env.DATABASE_URI || 'postgres://elbevo:elbevo@127.0.0.1:5432/elbevo',
  serverURL: SERVER_URL,
  publicServerURL: SERVER_URL,
  appName: 'elbevo-local',
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  filesAdapter: new FileSystemAdapter(),
  emailAdapter: require('./mail-adapter'),
  cloud: './cloud/main.js',
  auth: { facebook: require('./facebook-auth') },
};

const PROVIDERS = ['facebook', 'weibo'];

// Registers a local sign-in identity; body {provider, id, token, name, email, ...profile fields}.
function registerIdentity(req, res) {
  const body = req.body || {};
  if (!PROVIDERS.includes(body.provider) || !body.id || !body.token) {
    return res.status(400).json({ error: 'provider (facebook|weibo), id and token are required' });
  }
  const identity = { ...body, id: String(body.id), token: String(body.token) };
  identities.register(identity);
  res.status(201).json(identity);
}

async function main() {
  const parseServer = new ParseServer(config);
  await parseServer.start();

  const app = express();
  app.post('/local/identities', express.json(), registerIdentity);
  app.use('/weibo/2', require('./weibo'));
  // Graph's profile picture of a local facebook identity: its own picture URL, else the default avatar.
  app.get('/facebook/:id/picture', (req, res) => {
    const identity = identities.find('facebook', req.params.id);
    if (!identity) return res.sendStatus(404);
    res.redirect(identity.picture || `${req.protocol}://${req.get('host')}/weibo/2/avatar.png`);
  });
  app.get('/ipgeo', require('./ipgeo'));
  app.use('/parse', parseServer.app);

  app.listen(PORT, HOST, () => console.log(`parse-server listening on ${SERVER_URL}`));
}

main().catch(err => {
  console.error('parse-server failed to start:', err);
  process.exit(1);
});
