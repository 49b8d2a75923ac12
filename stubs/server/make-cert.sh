#!/bin/sh
# Makes what lets the apps' code reach the stand-in server (stubs/server) by settings alone:
#   <out>/standin.p12     the server's self-signed key store (PKCS12) for all the code's host names
#                         -> -Dstandin.keystore=<out>/standin.p12 (password "standin")
#   <out>/truststore.p12  a trust store holding that certificate
#                         -> -Djavax.net.ssl.trustStore=<out>/truststore.p12 (no password needed)
#   <out>/hosts           the host names mapped to 127.0.0.1 -> -Djdk.net.hosts.file=<out>/hosts
# Usage: make-cert.sh <out dir> [extra host names...]
set -e
out=${1:?usage: make-cert.sh <out dir> [extra host names...]}
shift
hosts="api.paintapp.example api.dev.paintapp.example config.paintapp.example config.dev.paintapp.example
api.artsvc.example site.artsvc.example site.dev.artsvc.example media.example paintapp.example shop.example
localhost $*"
mkdir -p "$out"
[ -f "$out/standin.p12" ] && [ -f "$out/truststore.p12" ] && [ -f "$out/hosts" ] && exit 0
rm -f "$out/standin.p12" "$out/truststore.p12" "$out/standin.crt"
san="ip:127.0.0.1"
for h in $hosts; do san="$san,dns:$h"; done
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in server" \
    -ext "SAN=$san" -keystore "$out/standin.p12" -storetype PKCS12 -storepass standin -keypass standin
keytool -exportcert -alias standin -keystore "$out/standin.p12" -storetype PKCS12 -storepass standin -rfc -file "$out/standin.crt"
# no certificate protection or MAC: the JVM reads it without javax.net.ssl.trustStorePassword
keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE -importcert -noprompt \
    -alias standin -file "$out/standin.crt" -keystore "$out/truststore.p12" -storetype PKCS12 -storepass standin
echo "127.0.0.1 $(echo $hosts)" > "$out/hosts"
