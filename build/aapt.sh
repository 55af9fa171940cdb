#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files (their classes go to target/classes, their resources
# beside them) and runs Debian's aapt over the app's resources and theirs: R.java and target/resources.ap_.
set -euo pipefail
target=$1; framework=$2; base=$(dirname "$target")
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
res=(); pkgs=()
for f in "$target"/aar-files/*.aar; do
  d="$target/aar/$(basename "$f" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$target/classes" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$target/classes" -x 'META-INF/*'; done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$extra" -I "$framework" $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets") \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
