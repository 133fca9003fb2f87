// Stands in for a mail service (Parse Server's email adapter). Each mail Parse Server sends
// (email verification, password reset) is written as one JSON file into data/mail/:
// {"to": ..., "subject": ..., "text": ..., "link": <the last http(s) link in the text>}.
// File names are <milliseconds>-<sequence>.json, so they sort in the order sent.
const fs = require('fs');
const path = require('path');

const dir = path.join(__dirname, 'data', 'mail');
let sequence = 0;

module.exports = {
    sendMail({ to, subject, text }) {
        fs.mkdirSync(dir, { recursive: true });
        const links = String(text).match(/https?:\/\/\S+/g) || [];
        const mail = { to, subject, text, link: links.length > 0 ? links[links.length - 1] : null };
        sequence += 1;
        fs.writeFileSync(path.join(dir, Date.now() + '-' + sequence + '.json'), JSON.stringify(mail) + '\n');
        return Promise.resolve();
    },
};
