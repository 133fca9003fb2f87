#!/usr/bin/env bash
# Run by pom.xml in generate-sources: puts each AAR's classes on the class path (target/classes, or
# target/test-classes for the test-only androidx.test monitor) and makes R and the resources package
# (target/bookloud.ap_, which Robolectric reads) with Debian's aapt from src/main/res and the AARs' res,
# with the app's and the AARs' assets merged in target/assets.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/generated-sources/butterknife"
cp -r src/main/assets "$T/assets"
res=(); pkgs=()
for f in "$T"/aars/*.aar; do
  n=$(basename "$f" .aar); d="$T/aar/$n"
  unzip -qo "$f" classes.jar 'libs/*' 'res/*' 'assets/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
  out="$T/classes"; case "$n" in androidx.test.monitor-*) out="$T/test-classes";; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  [ "$out" = "$T/classes" ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/bookloud.ap_"
