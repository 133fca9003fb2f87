// Stands in for the outside web services the app calls by fixed address, as an HTTP proxy on
// 127.0.0.1:4576: the app's JVM reaches it through Java's proxy properties (http.proxyHost/Port,
// https.proxyHost/Port in pom.xml), and it answers by the request's host:
// - app-updates.example: the app's minimum version, plain text. It is the Parse Config parameter
//   "minAppVersion" of the local server, read over REST; without it, the manifest's versionName.
// - search.books.com.tw and www.books.com.tw (books.com.tw search and item pages), findbook.tw,
//   and www.googleapis.com (Google Books volumes, https): the books of books.json that name the
//   source in "sources"; im1.book.com.tw, cft.findbook.tw and books.google.com: their covers, a
//   plain placeholder picture.
// - maps.google.com: Google's geocoder, from the made-up places below; other addresses get no results.
// For https, a CONNECT is answered and the tunnel handed to a TLS listener in this process whose
// certificate names www.googleapis.com (data/web/, made by start.sh and put in the app's trust store).
const fs = require('fs');
const http = require('http');
const https = require('https');
const path = require('path');
const zlib = require('zlib');

const PARSE = 'http://127.0.0.1:1337/parse';
const books = JSON.parse(fs.readFileSync(path.join(__dirname, 'books.json'), 'utf8'));
const manifest = fs.readFileSync(path.join(__dirname, '..', '..', 'src', 'main', 'AndroidManifest.xml'), 'utf8');
const versionName = /android:versionName="([^"]*)"/.exec(manifest)[1];
const places = {
    '18 lantern lane, harbour town': { lat: 25.0478, lng: 121.5319 },
    '5 willow court, north hill': { lat: 24.1477, lng: 120.6736 },
};

function book(isbn, source) {
    return books.find((b) => b.isbn === isbn && b.sources.includes(source));
}

function esc(s) {
    return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
}

function send(res, status, type, body) {
    res.writeHead(status, { 'Content-Type': type });
    res.end(body);
}

function html(res, body) {
    send(res, 200, 'text/html; charset=utf-8', '<!DOCTYPE html><html><head><meta charset="utf-8">' + body + '</html>');
}

// A 120x180 PNG of one grey, built once.
const cover = (() => {
    const chunk = (type, data) => {
        const len = Buffer.alloc(4), crc = Buffer.alloc(4);
        len.writeUInt32BE(data.length);
        crc.writeUInt32BE(zlib.crc32(Buffer.concat([Buffer.from(type), data])));
        return Buffer.concat([len, Buffer.from(type), data, crc]);
    };
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(120, 0);
    ihdr.writeUInt32BE(180, 4);
    ihdr.set([8, 2, 0, 0, 0], 8);
    const row = Buffer.concat([Buffer.from([0]), Buffer.alloc(120 * 3, 0xb0)]);
    return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]), chunk('IHDR', ihdr),
        chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(180).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
})();

function coverOf(res, isbn, source) {
    if (book(isbn, source)) {
        send(res, 200, 'image/png', cover);
    } else {
        send(res, 404, 'text/plain', 'no cover');
    }
}

async function version(res) {
    let min = versionName;
    try {
        const r = await fetch(PARSE + '/config', { headers: { 'X-Parse-Application-Id': 'bookloud', 'X-Parse-Master-Key': 'bookloud-master' } });
        min = (await r.json()).params.minAppVersion || versionName;
    } catch (e) {
        console.error('config not read: ' + e.message);
    }
    send(res, 200, 'text/plain', min);
}

// books.com.tw: a search page whose results are li.item links, and an item page whose meta
// description lists "key：value" pairs joined by "，".
function booksSearch(res, isbn) {
    const b = book(isbn, 'books');
    html(res, '<title>搜尋結果</title></head><body><ul class="searchbook">' + (b ? '<li class="item"><a href="//www.books.com.tw/products/'
        + b.isbn + '?sloc=main" title="' + esc(b.title) + '">' + esc(b.title) + '</a></li>' : '') + '</ul>'
        + (b ? '' : '<p>抱歉，找不到您所查詢的資料</p>') + '</body>');
}

function booksItem(res, id) {
    const b = book(id, 'books');
    if (!b) {
        send(res, 404, 'text/html', '<html><body>找不到此商品</body></html>');
        return;
    }
    const description = ['書名：' + b.title, '語言：' + b.language, 'ISBN：' + b.isbn, '出版社：' + b.publisher,
        '作者：' + b.author, '出版日期：' + b.published.replace(/-/g, '/'), '類別：' + b.category].join('，');
    html(res, '<title>' + esc(b.title) + '</title><meta name="description" content="' + esc(description) + '">'
        + '<meta property="og:title" content="' + esc(b.title) + '"><meta property="og:url" content="//www.books.com.tw/products/' + b.isbn + '">'
        + '<meta property="og:image" content="//im1.book.com.tw/image/getImage?i=//www.books.com.tw/img/' + b.isbn + '.jpg&v=5a1b2c3dk&w=348&h=348">'
        + '</head><body><h1>' + esc(b.title) + '</h1><div class="content">' + esc(b.description) + '</div></body>');
}

// findbook: div.book-profile with h1 (title), a (author), p ("key：value" joined by ","), img; div.body.
function findbook(res, isbn) {
    const b = book(isbn, 'findbook');
    if (!b) {
        html(res, '<title>findbook</title></head><body><div class="message">查無此書</div></body>');
        return;
    }
    html(res, '<title>' + esc(b.title) + '</title></head><body><div class="book-profile"><h1>' + esc(b.title) + '</h1>'
        + '<a href="/author/' + encodeURIComponent(b.author) + '">' + esc(b.author) + '</a>'
        + '<p>' + esc(['語言：' + b.language, '裝訂：平裝', '分類標籤：' + b.category, '出版社：' + b.publisher,
            '出版日期：' + b.published, 'ISBN：' + b.isbn].join(', ')) + '</p>'
        + '<img src="http://cft.findbook.tw/image/book/' + b.isbn + '/large"></div>'
        + '<div class="body">' + esc(b.description) + '</div></body>');
}

// Google Books: volumes?q=isbn:… answers items[] of volumes; none at all when nothing matches.
function googleVolumes(res, q) {
    const isbn = /^isbn:(\S+)$/.exec(q || '');
    const b = isbn && book(isbn[1], 'google');
    const body = { kind: 'books#volumes', totalItems: b ? 1 : 0 };
    if (b) {
        body.items = [{
            kind: 'books#volume', id: b.isbn, selfLink: 'https://www.googleapis.com/books/v1/volumes/' + b.isbn,
            volumeInfo: {
                title: b.title, authors: [b.author], publisher: b.publisher, publishedDate: b.published,
                description: b.description, industryIdentifiers: [{ type: 'ISBN_13', identifier: b.isbn }],
                categories: b.subjects, language: b.language === 'English' ? 'en' : 'zh-TW',
                imageLinks: {
                    smallThumbnail: 'http://books.google.com/books/content?id=' + b.isbn + '&printsec=frontcover&img=1&zoom=5&source=gbs_api',
                    thumbnail: 'http://books.google.com/books/content?id=' + b.isbn + '&printsec=frontcover&img=1&zoom=1&source=gbs_api',
                },
            },
        }];
    }
    send(res, 200, 'application/json; charset=UTF-8', JSON.stringify(body));
}

function geocode(res, address) {
    const p = places[(address || '').trim().toLowerCase()];
    const results = p ? [{ formatted_address: address.trim(), geometry: { location: p, location_type: 'ROOFTOP' } }] : [];
    send(res, 200, 'application/json; charset=UTF-8', JSON.stringify({ results, status: p ? 'OK' : 'ZERO_RESULTS' }));
}

function answer(req, res) {
    const url = new URL(req.url, 'http://' + req.headers.host);
    const q = url.searchParams;
    let m;
    switch (url.hostname) {
    case 'app-updates.example':
        if (url.pathname === '/store/bookAppVersion-android.php') return version(res);
        break;
    case 'search.books.com.tw':
        if ((m = /^\/search\/query\/key\/([^/]+)\//.exec(url.pathname))) return booksSearch(res, decodeURIComponent(m[1]));
        break;
    case 'www.books.com.tw':
        if ((m = /^\/products\/([^/]+)$/.exec(url.pathname))) return booksItem(res, m[1]);
        break;
    case 'im1.book.com.tw':
        if ((m = /\/img\/(\d+)\.jpg$/.exec(q.get('i') || ''))) return coverOf(res, m[1], 'books');
        break;
    case 'findbook.tw':
        if ((m = /^\/book\/([^/]+)\/basic$/.exec(url.pathname))) return findbook(res, m[1]);
        break;
    case 'cft.findbook.tw':
        if ((m = /^\/image\/book\/([^/]+)\/large$/.exec(url.pathname))) return coverOf(res, m[1], 'findbook');
        break;
    case 'www.googleapis.com':
        if (url.pathname === '/books/v1/volumes') return googleVolumes(res, q.get('q'));
        break;
    case 'books.google.com':
        if (url.pathname === '/books/content') return coverOf(res, q.get('id'), 'google');
        break;
    case 'maps.google.com':
        if (url.pathname === '/maps/api/geocode/json') return geocode(res, q.get('address'));
        break;
    default:
        return send(res, 502, 'text/plain', 'no stand-in for ' + url.hostname);
    }
    send(res, 404, 'text/plain', 'not found');
}

const tls = https.createServer({
    key: fs.readFileSync(path.join(__dirname, 'data', 'web', 'key.pem')),
    cert: fs.readFileSync(path.join(__dirname, 'data', 'web', 'cert.pem')),
}, answer);

const proxy = http.createServer(answer);
proxy.on('connect', (req, socket, head) => {
    if (req.url !== 'www.googleapis.com:443') {
        socket.end('HTTP/1.1 502 Bad Gateway\r\n\r\n');
        return;
    }
    socket.write('HTTP/1.1 200 Connection Established\r\n\r\n');
    if (head.length) socket.unshift(head);
    tls.emit('connection', socket);
});
proxy.listen(4576, '127.0.0.1');
