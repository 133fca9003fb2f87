// Stands in for Facebook's token check (Parse Server auth provider "facebook"), offline.
// Token format, as the app-side Facebook sign-in stand-in (stubs/java) makes it:
//   authData.facebook = {"id": "<facebook user id>", "access_token": "local-fb-<facebook user id>",
//                        "expiration_date": "<any ISO date>"}
// A token is valid when access_token is exactly "local-fb-" followed by the same id.
const { Parse } = require('parse/node');

const PREFIX = 'local-fb-';

function invalid() {
    return new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.');
}

module.exports = {
    // The local stand-in's tokens all belong to the one local app id ("local-fb" in index.js).
    validateAppId(appIds, authData) {
        if (appIds.indexOf('local-fb') < 0 || !String(authData.access_token).startsWith(PREFIX)) {
            return Promise.reject(invalid());
        }
        return Promise.resolve();
    },

    validateAuthData(authData) {
        if (authData && authData.id && authData.access_token === PREFIX + authData.id) {
            return Promise.resolve();
        }
        return Promise.reject(invalid());
    },
};
