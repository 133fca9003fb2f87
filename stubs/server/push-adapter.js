// Stands in for the push services (Parse Server's push adapter). Each push is appended as one JSON
// line to data/push.jsonl: {"time", "pushStatus", "data": <the push payload>, "installations":
// [{"installationId", "deviceType", "deviceToken", "user": <_User objectId or null>}]}, and reported
// as delivered to every installation.
const fs = require('fs');
const path = require('path');

const file = path.join(__dirname, 'data', 'push.jsonl');

module.exports = {
    getValidPushTypes() {
        return ['android', 'ios'];
    },

    send(body, installations, pushStatus) {
        const devices = installations.map((i) => ({
            installationId: i.installationId,
            deviceType: i.deviceType,
            deviceToken: i.deviceToken,
            user: i.user ? i.user.objectId : null,
        }));
        const record = { time: new Date().toISOString(), pushStatus, data: body.data, installations: devices };
        fs.mkdirSync(path.dirname(file), { recursive: true });
        fs.appendFileSync(file, JSON.stringify(record) + '\n');
        return Promise.resolve(installations.map((i) => ({
            transmitted: true,
            device: { deviceToken: i.deviceToken, deviceType: i.deviceType },
        })));
    },
};
