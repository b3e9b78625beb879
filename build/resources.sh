#!/usr/bin/env bash
# Puts the Android libraries that Maven copied to target/aar on the class path and links the app's
# resources with theirs: each AAR is unpacked, its classes go to target/classes, and Debian's aapt
# links src/main/res with every library's res and Capacitor's against Debian's framework-res.apk
# into target/resources.ap_ (read by Robolectric), writing R for each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-x" "$t/r" "$t/assets"
mkdir -p "$t/aar-x" "$t/r" "$t/assets" "$t/classes"
res=(-S src/main/res)
pkgs=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  d="$t/aar-x/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    # unzip exits with 11 when a jar has no META-INF to leave out.
    [ ! -f "$jar" ] || unzip -qo "$jar" -x 'META-INF/*' -d "$t/classes" || [ $? -eq 11 ]
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt links against API 29's framework: it has no android:lStar, nor reads <id name="x"/>
    # in values files.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e '/<attr name="android:lStar"/d' \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
res+=(-S "$cap/res")
cp -r "$cap/assets/." "$t/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$t/assets/"
# API 29's framework has no "microphone" service type yet; aapt checks the rest of the manifest.
sed 's/|microphone//' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
  -J "$t/r" --extra-packages "$pkgs" -F "$t/resources.ap_"
# The app's own R.java is committed with its ids; res/values/public.xml pins them.
rm -f "$t/r/com/rentebex/messenger/R.java"
