// Stands in for AWS SNS (Query API, Action=Publish) for the app's SMS codes: an HTTPS listener on
// 127.0.0.1:4575 (the AWS SDK always uses https; start.sh makes the certificate, data/sns/cert.pem).
// Each SMS is appended as one JSON line to data/sms-outbox.jsonl:
// {"time", "messageId", "phoneNumber", "message"}. Signatures are not checked.
// The SDK finds this listener through sns-regions.xml (see there).
const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const path = require('path');

const data = path.join(__dirname, 'data');
const outbox = path.join(data, 'sms-outbox.jsonl');
const NS = 'http://sns.amazonaws.com/doc/2010-03-31/';

function reply(res, status, requestId, xml) {
    res.writeHead(status, { 'Content-Type': 'text/xml', 'x-amzn-RequestId': requestId });
    res.end('<?xml version="1.0"?>\n' + xml + '\n');
}

function fail(res, requestId, code, message) {
    reply(res, 400, requestId, '<ErrorResponse xmlns="' + NS + '"><Error><Type>Sender</Type><Code>' + code
        + '</Code><Message>' + message + '</Message></Error><RequestId>' + requestId + '</RequestId></ErrorResponse>');
}

const server = https.createServer({
    key: fs.readFileSync(path.join(data, 'sns', 'key.pem')),
    cert: fs.readFileSync(path.join(data, 'sns', 'cert.pem')),
}, (req, res) => {
    let body = '';
    req.setEncoding('utf8');
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => {
        const requestId = crypto.randomUUID();
        const params = new URLSearchParams(new URL(req.url, 'https://127.0.0.1').search);
        new URLSearchParams(body).forEach((value, key) => params.set(key, value));
        if (params.get('Action') !== 'Publish') {
            fail(res, requestId, 'InvalidAction', 'Only Publish is served here.');
            return;
        }
        if (!params.get('PhoneNumber') || !params.get('Message')) {
            fail(res, requestId, 'InvalidParameter', 'PhoneNumber and Message are required.');
            return;
        }
        const messageId = crypto.randomUUID();
        const sms = { time: new Date().toISOString(), messageId, phoneNumber: params.get('PhoneNumber'), message: params.get('Message') };
        fs.appendFileSync(outbox, JSON.stringify(sms) + '\n');
        reply(res, 200, requestId, '<PublishResponse xmlns="' + NS + '"><PublishResult><MessageId>' + messageId
            + '</MessageId></PublishResult><ResponseMetadata><RequestId>' + requestId
            + '</RequestId></ResponseMetadata></PublishResponse>');
    });
});

server.listen(4575, '127.0.0.1');
