// Local sign-in identities (stand-in for the accounts that Facebook and Weibo hold): kept in
// memory. Registered through POST /local/identities; read by facebook-auth.js, the /weibo/2
// routes and GET /facebook/:id/picture.
const byKey = new Map();

// Adds or replaces the identity with the same provider and id.
function register(identity) {
  byKey.set(`${identity.provider}:${identity.id}`, identity);
}

function find(provider, id) {
  return byKey.get(`${provider}:${id}`);
}

function findByToken(provider, token) {
  return [...byKey.values()].find(i => i.provider === provider && i.token === token);
}

module.exports = { register, find, findByToken };
