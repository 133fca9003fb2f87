// Run by start.sh once the server answers: declares the classes and fields below through the schema
// API with the master key. PostgreSQL has no column for a field that no row has stored yet, and Parse
// Server answers a "not equal to" query on it with no rows where the app expects every row: these
// are the fields the app queries so. Registration takes the highest _User.userID (orderByDescending)
// and adds one; PostgreSQL sorts rows without a value first in a descending sort, so userID
// defaults to 0. _Session is made here too, since a fresh database's first sign-in otherwise races
// to create it.
const declared = {
    _Session: {},
    _User: { userID: { type: 'Number', defaultValue: 0 }, group: { type: 'String' }, userType: { type: 'String' } },
    auction: { deleted: { type: 'Boolean' }, isPrivate: { type: 'Boolean' }, manager: { type: 'Pointer', targetClass: '_User' } },
    bookGroup: { deleted: { type: 'Boolean' }, isPrivate: { type: 'Boolean' } },
    bookGroupUser: { deleted: { type: 'Boolean' } },
    bookloudAd: { isDeleted: { type: 'Boolean' } },
    bookTransaction: { type: { type: 'String' } },
    coupon: { redeemed: { type: 'Boolean' } },
    friendQuota: { status: { type: 'String' } },
    groupMemberQuota: { status: { type: 'String' } },
};

const headers = {
    'X-Parse-Application-Id': 'bookloud',
    'X-Parse-Master-Key': 'bookloud-master',
    'Content-Type': 'application/json',
};

async function call(method, className, fields) {
    const response = await fetch('http://127.0.0.1:1337/parse/schemas/' + className, {
        method, headers, body: method === 'GET' ? undefined : JSON.stringify({ className, fields }),
    });
    return { ok: response.ok, body: await response.json() };
}

(async () => {
    for (const [className, fields] of Object.entries(declared)) {
        const existing = await call('GET', className);
        if (!existing.ok) {
            const made = await call('POST', className, fields);
            if (!made.ok) throw new Error(className + ': ' + JSON.stringify(made.body));
            continue;
        }
        const missing = Object.fromEntries(Object.entries(fields).filter(([name]) => !existing.body.fields[name]));
        if (Object.keys(missing).length) {
            const updated = await call('PUT', className, missing);
            if (!updated.ok) throw new Error(className + ': ' + JSON.stringify(updated.body));
        }
    }
})().catch((e) => {
    console.error(e.message);
    process.exit(1);
});
