// The app's cloud code on the local Parse Server: the cloud functions and triggers the app relies
// on, written from their callers, plus two triggers the local backend needs (see each one).

const userID = { fields: { userID: { required: true, type: String } } };

function userPointer(objectId) {
    return Parse.User.createWithoutData(objectId);
}

// Pushes data to every installation whose "user" field points to that user.
function pushToUser(objectId, data) {
    const query = new Parse.Query(Parse.Installation);
    query.equalTo('user', userPointer(objectId));
    return Parse.Push.send({ where: query, data }, { useMasterKey: true });
}

// Adds up a number field over every row of a query.
async function sum(query, field) {
    let total = 0;
    await query.each((row) => {
        total += Number(row.get(field)) || 0;
    }, { useMasterKey: true });
    return Math.round(total);
}

// {userID} -> the user's book points: the sum of their bookTransaction.points, an int.
Parse.Cloud.define('userBookPoints', (request) => {
    const query = new Parse.Query('bookTransaction');
    query.equalTo('user', userPointer(request.params.userID));
    return sum(query, 'points');
}, userID);

// {userID} -> how many books the user lists for others to see: auction rows they manage that are
// neither deleted nor private, an int.
Parse.Cloud.define('getUserBookCount', (request) => {
    const query = new Parse.Query('auction');
    query.equalTo('manager', userPointer(request.params.userID));
    query.notEqualTo('deleted', true);
    query.notEqualTo('isPrivate', true);
    return query.count({ useMasterKey: true });
}, userID);

// {userID} -> the user's LoFo coin balance: the sum of their lofoCoins.amount rows.
Parse.Cloud.define('currentUserLofoCoins', (request) => {
    const query = new Parse.Query('lofoCoins');
    query.equalTo('user', userPointer(request.params.userID));
    return sum(query, 'amount');
}, userID);

// {userID} -> the money the user holds: the sum of their payment.amount rows (userObjectId) that are
// still "paid" (cashed-out and checkout rows are not in the balance), an Integer.
Parse.Cloud.define('currentUserTips', (request) => {
    const query = new Parse.Query('payment');
    query.equalTo('userObjectId', request.params.userID);
    query.equalTo('status', 'paid');
    return sum(query, 'amount');
}, userID);

// {userID} -> pushes a group join request to the group's owner. The app's receiver acts on
// pushType "bookGroupJoin".
Parse.Cloud.define('notifyGroupOwner', async (request) => {
    await pushToUser(request.params.userID, { alert: 'Someone asked to join your group.', pushType: 'bookGroupJoin' });
    return 'sent';
}, userID);

// {username, password} -> sets that user's password. A user with an email must verify it again
// (the app tells them so): a new verification mail is sent.
Parse.Cloud.define('resetPassword', async (request) => {
    const user = await new Parse.Query(Parse.User)
        .equalTo('username', request.params.username)
        .first({ useMasterKey: true });
    if (!user) {
        throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'No user named ' + request.params.username + '.');
    }
    user.setPassword(request.params.password);
    const email = user.get('email');
    if (email) {
        user.set('emailVerified', false);
    }
    await user.save(null, { useMasterKey: true });
    if (email) {
        await Parse.User.requestEmailVerification(email);
    }
    return 'updated';
}, { fields: { username: { required: true, type: String }, password: { required: true, type: String } } });

// {email} -> sends the verification mail for that address again.
Parse.Cloud.define('ResendVerifyEmail', async (request) => {
    await Parse.User.requestEmailVerification(request.params.email);
    return 'sent';
}, { fields: { email: { required: true, type: String } } });

// Stands in for the device's push registration: an installation without a device token (no push
// service here) gets "local-<installationId>", so that pushes reach it and the push stand-in
// records them.
Parse.Cloud.beforeSave(Parse.Installation, (request) => {
    if (!request.object.get('deviceToken') && request.object.get('installationId')) {
        request.object.set('deviceToken', 'local-' + request.object.get('installationId'));
    }
});

// Listings are searched by category with a regular expression on the "categories" array, which
// MongoDB matches against each element; PostgreSQL has no such operator. The pattern is turned
// into the list of stored category values that it matches.
Parse.Cloud.beforeFind('auction', async (request) => {
    const where = request.query._where;
    const condition = where && where.categories;
    if (condition && condition.$regex !== undefined) {
        const values = await new Parse.Query('auction').distinct('categories', { useMasterKey: true });
        const pattern = new RegExp(condition.$regex, (condition.$options || '').replace(/[^ims]/g, ''));
        // With no value to match, $in alone would match the rows without categories on PostgreSQL.
        where.categories = { $in: values.filter((value) => pattern.test(value)), $exists: true };
    }
});

// A new bookTransaction row (the Me tab saves a borrow and a lend row, or a receive and a give row,
// after a QR scan): the row's points and its type's count go to its user (the numbers the Me tab
// shows); a borrow marks the book as lent to its borrower, a receive makes the receiver the book's
// manager, and the book's owner (the row's opponent) is told by a push, which the open book page
// acts on.
const counters = { lend: 'numLend', borrow: 'numBorrow', give: 'numGive', receive: 'numReceive' };
Parse.Cloud.afterSave('bookTransaction', async (request) => {
    const row = request.object;
    const type = row.get('type');
    if (request.original || !row.get('user')) {
        return;
    }
    const user = userPointer(row.get('user').id);
    user.increment('numPoints', Number(row.get('points')) || 0);
    if (counters[type]) {
        user.increment(counters[type]);
    }
    await user.save(null, { useMasterKey: true });
    const book = row.get('book');
    if (!book || (type !== 'borrow' && type !== 'receive')) {
        return;
    }
    if (type === 'borrow') {
        book.set('isBorrowed', true);
        book.set('borrower', user);
    } else {
        book.set('manager', user);
    }
    await book.save(null, { useMasterKey: true });
    if (row.get('opponent')) {
        const pushType = type === 'borrow' ? 'borrowed' : 'given';
        await pushToUser(row.get('opponent').id, { alert: 'Your book was ' + pushType + '.', pushType });
    }
});

// A new listing, owned or wanted, counts in its manager's numUpload (the "My books" number); the
// app lowers it when it removes listings.
Parse.Cloud.afterSave('auction', async (request) => {
    const manager = request.object.get('manager');
    if (request.original || !manager) {
        return;
    }
    const user = userPointer(manager.id);
    user.increment('numUpload');
    await user.save(null, { useMasterKey: true });
});

// A new message, about a book (chat) or in a group (chatGroup), is pushed to its receiver with
// pushType "chat": the app refreshes the open conversation and the chat tab, or shows a
// notification in the background.
for (const className of ['chat', 'chatGroup']) {
    Parse.Cloud.afterSave(className, async (request) => {
        const receiver = request.object.get('receiver');
        if (request.original || !receiver) {
            return;
        }
        await pushToUser(receiver.id, { alert: request.object.get('content') || '', pushType: 'chat' });
    });
}
