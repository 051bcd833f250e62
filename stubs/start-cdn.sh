#!/usr/bin/env bash
# CDN stand-in (not the real CDN): npm's http-server serves stubs/cdn with byte ranges over HTTPS,
# with a certificate for downloads.example and mirror.example made here at run time. The JVM of a
# run trusts it through stubs/run/cdn-trust.p12 (README). Usage: stubs/start-cdn.sh [port], 8443 by default.
set -euo pipefail
cd "$(dirname "$0")"
port="${1:-8443}"
[ -d node_modules/http-server ] || npm ci --no-audit --no-fund --silent
mkdir -p run
if [ ! -f run/cdn-trust.p12 ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=downloads.example \
    -addext "subjectAltName=DNS:downloads.example,DNS:mirror.example" \
    -keyout run/key.pem -out run/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias cdn -file run/cert.pem -keystore run/cdn-trust.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
exec node_modules/.bin/http-server cdn -S -C run/cert.pem -K run/key.pem -p "$port" -a 127.0.0.1 -c-1 -s
