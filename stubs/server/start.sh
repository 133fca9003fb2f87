#!/bin/bash
# Starts the local backend: PostgreSQL with PostGIS (own cluster, 127.0.0.1:54329, database
# "bookloud"), Parse Server (index.js, http://127.0.0.1:1337/parse), the SNS stand-in (sns.js,
# https://127.0.0.1:4575) and the outside web services' stand-in (web-services.js, a proxy on
# 127.0.0.1:4576). Process ids go to data/pg.pid, data/parse.pid, data/sns.pid and data/web.pid,
# logs to data/*.log; stop.sh ends them. What already runs is left as it is. Needs install.sh first.
set -e
DIR="$(cd "$(dirname "$0")" && pwd)"
DATA="$DIR/data"
PGBIN=/usr/lib/postgresql/15/bin
PGPORT=54329
mkdir -p "$DATA"

alive() {
    [ -f "$DATA/$1.pid" ] && kill -0 "$(head -1 "$DATA/$1.pid")" 2>/dev/null
}

# initdb and postgres refuse to run as root: as root they run as user postgres.
as_postgres() {
    if [ "$(id -u)" = 0 ]; then (cd / && runuser -u postgres -- "$@"); else "$@"; fi
}

# The cluster lives in data/pg, or in /tmp when user postgres cannot reach this folder.
PGDATA="$DATA/pg"
if [ "$(id -u)" = 0 ] && ! runuser -u postgres -- test -x "$DATA"; then
    PGDATA="/tmp/bookloud-pg-$(echo "$DIR" | cksum | cut -d' ' -f1)"
fi
if [ ! -f "$PGDATA/PG_VERSION" ]; then
    mkdir -p "$PGDATA"
    chmod 700 "$PGDATA"
    if [ "$(id -u)" = 0 ]; then chown postgres:postgres "$PGDATA"; fi
    as_postgres "$PGBIN/initdb" -D "$PGDATA" -U postgres -A trust -E UTF8 --no-locale >/dev/null
fi
if ! as_postgres "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
    as_postgres "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/server.log" -w \
        -o "-p $PGPORT -k $PGDATA -c listen_addresses=127.0.0.1" start >/dev/null
fi
head -1 "$PGDATA/postmaster.pid" > "$DATA/pg.pid"
export PGOPTIONS="-c client_min_messages=warning"
PSQL="$PGBIN/psql -h 127.0.0.1 -p $PGPORT -U postgres -v ON_ERROR_STOP=1 -qtA"
if [ -z "$($PSQL -d postgres -c "SELECT 1 FROM pg_database WHERE datname = 'bookloud'")" ]; then
    $PSQL -d postgres -c "CREATE DATABASE bookloud"
fi
$PSQL -d bookloud -c "CREATE EXTENSION IF NOT EXISTS postgis"

# The certificates of the SNS stand-in and of the web services' https host, and a Java trust store
# (the JDK's CAs plus both) for the app's JVM, built again when a certificate is newer than it.
SNS="$DATA/sns"
WEB="$DATA/web"
if [ ! -f "$SNS/cert.pem" ]; then
    mkdir -p "$SNS"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=127.0.0.1 \
        -addext subjectAltName=IP:127.0.0.1 -keyout "$SNS/key.pem" -out "$SNS/cert.pem" 2>/dev/null
fi
if [ ! -f "$WEB/cert.pem" ]; then
    mkdir -p "$WEB"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=www.googleapis.com \
        -addext subjectAltName=DNS:www.googleapis.com -keyout "$WEB/key.pem" -out "$WEB/cert.pem" 2>/dev/null
fi
STORE="$SNS/truststore.p12"
if { [ ! -f "$STORE" ] || [ "$SNS/cert.pem" -nt "$STORE" ] || [ "$WEB/cert.pem" -nt "$STORE" ]; } \
    && command -v keytool >/dev/null; then
    CACERTS="$(dirname "$(dirname "$(readlink -f "$(command -v keytool)")")")/lib/security/cacerts"
    rm -f "$STORE.new"
    if [ -f "$CACERTS" ]; then
        keytool -importkeystore -noprompt -srckeystore "$CACERTS" -srcstorepass changeit \
            -destkeystore "$STORE.new" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1
    fi
    keytool -importcert -noprompt -alias sns-local -file "$SNS/cert.pem" \
        -keystore "$STORE.new" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    keytool -importcert -noprompt -alias web-local -file "$WEB/cert.pem" \
        -keystore "$STORE.new" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
    mv "$STORE.new" "$STORE"
fi

start_node() {
    if ! alive "$1"; then
        setsid nohup node "$DIR/$2" >>"$DATA/$1.log" 2>&1 </dev/null &
        echo $! > "$DATA/$1.pid"
    fi
}
DATABASE_URI="postgres://postgres@127.0.0.1:$PGPORT/bookloud" start_node parse index.js
start_node sns sns.js
start_node web web-services.js

for i in $(seq 1 240); do
    if curl -sf http://127.0.0.1:1337/parse/health 2>/dev/null | grep -q '"ok"' \
        && curl -sk -o /dev/null https://127.0.0.1:4575/ && curl -s -o /dev/null http://127.0.0.1:4576/; then
        node "$DIR/declare-fields.js"
        echo "local backend running: http://127.0.0.1:1337/parse, SNS https://127.0.0.1:4575, web proxy 127.0.0.1:4576"
        exit 0
    fi
    for p in parse sns web; do
        if ! alive $p; then echo "$p did not start; see $DATA/$p.log" >&2; exit 1; fi
    done
    sleep 0.5
done
echo "local backend did not answer in time; see $DATA/parse.log" >&2
exit 1
