#!/usr/bin/env bash
# Test fixtures for the update jobs, made fresh on each build in target/updates: an update APK of
# cn.torrebex.technician (versionCode 2, versionName 1.1.0) packaged by aapt and signed by jarsigner
# with the app's key (www/downloads/app-2.apk) and with another key (www/downloads/foreign-2.apk),
# the app key's certificate (app.der, the installed app's signer in the host), a self-signed TLS
# key for updates.example (tls.p12) with a trust store holding its certificate (trust.p12), and a
# hosts file pointing updates.example at this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$PWD/target/updates
rm -rf "$out"
mkdir -p "$out/www/downloads" "$out/apk"
pass=changeit
key() { keytool -genkeypair -keystore "$out/$1.p12" -storetype PKCS12 -storepass $pass -alias "$1" \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$1" "${@:2}" >/dev/null 2>&1; }
key app
key foreign
key tls -ext san=dns:updates.example
keytool -exportcert -keystore "$out/app.p12" -storepass $pass -alias app -file "$out/app.der" >/dev/null 2>&1
keytool -exportcert -keystore "$out/tls.p12" -storepass $pass -alias tls -file "$out/tls.der" >/dev/null 2>&1
keytool -importcert -noprompt -keystore "$out/trust.p12" -storetype PKCS12 -storepass $pass -alias updates.example \
  -file "$out/tls.der" >/dev/null 2>&1
printf '127.0.0.1 localhost updates.example\n' > "$out/hosts"
cat > "$out/apk/AndroidManifest.xml" <<'XML'
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="cn.torrebex.technician"
    android:versionCode="2" android:versionName="1.1.0">
    <uses-sdk android:minSdkVersion="22" android:targetSdkVersion="34" />
    <application android:label="Technician" />
</manifest>
XML
aapt package -f -M "$out/apk/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$out/apk/unsigned.apk"
sign() { jarsigner -keystore "$out/$1.p12" -storepass $pass -digestalg SHA-256 -sigalg SHA256withRSA \
  -signedjar "$out/www/downloads/$2" "$out/apk/unsigned.apk" "$1" >/dev/null; }
sign app app-2.apk
sign foreign foreign-2.apk
