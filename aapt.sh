#!/usr/bin/env bash
# Run by the Maven build (generate-sources) with the build directory: puts each AAR's classes on the
# class path and makes R and the resources apk with Debian's aapt, from the app's res/ and each AAR's res/.
set -euo pipefail
cd "$(dirname "$0")"
out=${1:-target}
mkdir -p "$out/classes" "$out/generated-sources/r"
res=() packages=()
for file in "$out"/aar/*.aar; do
  aar=${file%.aar}
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes"
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
done
aapt package -f -m --auto-add-overlay \
  -J "$out/generated-sources/r" \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" \
  -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_"
