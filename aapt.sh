#!/usr/bin/env bash
# Compiles and links src/main/res with Debian's aapt2 into target/app.ap_ (Robolectric reads it), then
# checks that the committed R.java holds exactly the names and numbers that aapt2 gave.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aapt
mkdir -p "$out"
aapt2 compile --dir src/main/res -o "$out/res.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml -o target/app.ap_ \
    --output-text-symbols "$out/R.txt" "$out/res.zip"
# R.txt lines read "int type name 0x7f...". R.java is turned into the same form.
awk '/static final class/ { type = $5 }
     /public static int/ { sub(";", "", $6); print "int", type, $4, $6 }' \
    src/main/java/com/c520/barcode/R.java | sort >"$out/R.java.txt"
sort "$out/R.txt" >"$out/R.aapt.txt"
if ! diff "$out/R.java.txt" "$out/R.aapt.txt"; then
    echo "R.java and the resources differ (< R.java, > aapt2): resource names must match R.java" >&2
    exit 1
fi
