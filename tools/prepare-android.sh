#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (Maven puts no .aar on a classpath)
# and runs aapt, which makes R for the app, the second copy and every AAR package.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
unpack() { # aar dir, classes out dir
  local aar=$1 out=$2 dir
  dir=$target/aars/unpacked/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir" "$out"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  rm -rf "$out/META-INF"
  echo "$dir"
}
res_args=(); packages=com.sellerix.digitallock
for aar in "$target"/aars/main/*.aar; do
  dir=$(unpack "$aar" "$target/classes")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
for aar in "$target"/aars/test/*.aar; do
  unpack "$aar" "$target/test-aar-classes" >/dev/null
done
mkdir -p "$target/generated-sources/r" "$target/android"
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/android/resources.ap_" \
  --extra-packages "$packages"
