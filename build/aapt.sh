#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes on the classpath, patches their
# resources for Debian's aapt 1 and generates R (package com.dordatia and each library's).
# Usage: aapt.sh <build directory>
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-unpacked
out=$target/generated-sources/aapt
rm -rf "$work" "$out"
mkdir -p "$work" "$out" "$target/classes" "$target/test-classes"

res_args=()
packages=()
unpack() { # $1: aar, $2: classes folder
  local name dir
  name=$(basename "$1" .aar)
  dir=$work/$name
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && (cd "$2" && unzip -qq -o "$dir/classes.jar" -x 'META-INF/*' >/dev/null)
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$2" && unzip -qq -o "$jar" -x 'META-INF/*' >/dev/null)
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 knows neither <id> in values, format on android: attributes nor @id/ references
    # to ids declared later.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +

    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +
    res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  fi
}
for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do
  [ -f "$target/aars/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$out" -F "$target/resources.ap_"
