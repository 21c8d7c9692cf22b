#!/usr/bin/env bash
# Unpacks each AAR in target/aars, puts its classes on the class path (target/classes) and links its
# resources with the app's by Debian's aapt: R classes in target/generated-sources/r, and the resource
# APK that Robolectric reads (target/resources.ap_).
set -eu
cd "$(dirname "$0")/target"
res=()
packages=()
for aar in aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
  [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
