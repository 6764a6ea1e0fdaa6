// Stand-in for Facebook's token check (parse-server auth adapter for provider "facebook"):
// authData {id, access_token} is valid only when a local identity registered through
// POST /local/identities with provider "facebook" has that id and token.
const identities = require('./identities');

module.exports = {
  validateAppId: () => Promise.resolve(),
  validateAuthData: async authData => {
    const identity = identities.find('facebook', String(authData && authData.id));
    if (!identity || identity.token !== authData.access_token) {
      // Parse is the global that parse-server sets up; 101 is what Facebook's adapter answers.
      throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.');
    }
  },
};
