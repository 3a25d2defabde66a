#!/usr/bin/env bash
# Makes the settings that point the app's backend host names at the stand-ins on this machine:
# target/stubs/hosts (given to the JVM with -Djdk.net.hosts.file), and a certificate for the
# HTTPS stand-in with a trust store holding it (-Djavax.net.ssl.trustStore).
set -euo pipefail
BASEDIR=$(cd "${1:?usage: stub-env.sh <project basedir>}" && pwd)
OUT="$BASEDIR/target/stubs"
HOSTS="sip.provider.example sip.callhost.example sip.callserver.example sip.wss.example corner.example chat.example"
mkdir -p "$OUT"
{
    echo "127.0.0.1 localhost"
    for h in $HOSTS; do echo "127.0.0.1 $h"; done
} > "$OUT/hosts"
[ -f "$OUT/truststore.p12" ] && exit 0
san=$(for h in $HOSTS; do printf 'DNS:%s,' "$h"; done)
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=backend stand-in" \
    -addext "subjectAltName=${san}DNS:localhost,IP:127.0.0.1" \
    -keyout "$OUT/key.pem" -out "$OUT/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias stand-in -file "$OUT/cert.pem" \
    -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
