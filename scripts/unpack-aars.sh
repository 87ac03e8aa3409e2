#!/usr/bin/env bash
# Build step (called by pom.xml): unpacks the AARs that maven-dependency-plugin copied, puts their
# classes into a class output folder and, for "main", runs Debian's aapt over the app's res/ and
# every library's res/ to make target/res.apk and the libraries' R classes.
# Usage: unpack-aars.sh main|test
set -euo pipefail
mode=$1
t=target
[ "$mode" = main ] && classes=$t/classes || classes=$t/test-classes
mkdir -p "$classes" "$t/aar-$mode"
for aar in "$t/aars-$mode"/*.aar; do
  [ -e "$aar" ] || continue
  d="$t/aar-$mode/$(basename "$aar" .aar)"
  rm -rf "$d" && mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes"
done
[ "$mode" = main ] || exit 0

# aapt 1 rejects two constructs of newer library resources: rewrite them before it reads them.
res_args=() pkgs=()
for d in "$t"/aar-main/*/; do
  [ -d "$d/res" ] || continue
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>##g' {} +
  res_args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
gen=$t/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/res.apk" -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R is the checked-in src/main/java/com/fenritra/terminarz/R.java.
rm -f "$gen/com/fenritra/terminarz/R.java"
