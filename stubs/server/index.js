// The app's local backend: Parse Server (npm parse-server) on the local PostgreSQL with PostGIS,
// on http://127.0.0.1:1337/parse, with the mail, push and Facebook sign-in stand-ins of this folder.
// start.sh runs it; the database URI comes from DATABASE_URI.
const fs = require('fs');
const path = require('path');

// Parse Server's logs (./logs) and the files adapter's uploads (./files) go under the working
// directory: data/.
fs.mkdirSync(path.join(__dirname, 'data'), { recursive: true });
process.chdir(path.join(__dirname, 'data'));

const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const serverURL = 'http://127.0.0.1:1337/parse';
ParseServer.startApp({
    appId: 'bookloud',
    clientKey: 'bookloud-client',
    masterKey: 'bookloud-master',
    appName: 'bookloud',
    databaseURI: process.env.DATABASE_URI,
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    port: 1337,
    host: '127.0.0.1',
    mountPath: '/parse',
    serverURL: serverURL,
    publicServerURL: serverURL,
    filesAdapter: new FSFilesAdapter(),
    fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
    // Other users' e-mail stays readable: the app shows it on a public profile whose owner chose so.
    // (With owners exempt, Parse Server adds its default protection of email to this list.)
    protectedFields: { _User: { '*': [] } },
    protectedFieldsOwnerExempt: false,
    verifyUserEmails: true,
    // Email login requires a verified email; users without an email (phone, Facebook, anonymous) log in as they are.
    preventLoginWithUnverifiedEmail: (request) => !!(request.object && request.object.get('email')),
    emailAdapter: require('./mail-adapter'),
    push: { adapter: require('./push-adapter') },
    auth: { facebook: { module: require('./facebook-auth'), appIds: ['local-fb'] } },
});
