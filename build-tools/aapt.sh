#!/usr/bin/env bash
# Build step (run by pom.xml at generate-sources): unpacks the AARs that Maven resolved, puts each
# one's classes.jar on the class path (main ones in target/classes, test-only ones in
# target/test-classes) and links the app's and the libraries' resources with Debian's aapt (v1):
# R.java for com.evsario.photo and every library package, and the resources apk (with the app's assets)
# that Robolectric loads.
# usage: aapt.sh BASEDIR TARGET FRAMEWORK_RES
set -euo pipefail
base=$1; target=$2; framework=$3
aars=$target/aar
rm -rf "$aars/unpacked"; mkdir -p "$aars/unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=(); packages=()
for aar in "$aars"/main/*.aar "$aars"/test/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  scope=$(basename "$(dirname "$aar")")
  dir=$aars/unpacked/$name
  [ -d "$dir" ] && continue
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    if [ "$scope" = main ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes"
    else unzip -q -o "$dir/classes.jar" -d "$target/test-classes"; fi
  fi
  if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 knows no <id name=".."/> shorthand of aapt2-built AARs
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -A "$base/src/main/assets" "${res_args[@]}" \
  --extra-packages "$extra" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/photo-resources.apk"
