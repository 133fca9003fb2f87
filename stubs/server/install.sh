#!/bin/bash
# Installs what the local backend needs on a new machine: PostgreSQL 15 with PostGIS, openssl and
# curl from Debian (apt), and the npm packages of package-lock.json (npm ci). Run as root.
set -e
cd "$(dirname "$0")"
PACKAGES="postgresql postgresql-15-postgis-3 openssl curl"
if ! dpkg -s $PACKAGES >/dev/null 2>&1; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -q
    apt-get install -y -q $PACKAGES
fi
npm ci --no-audit --no-fund
