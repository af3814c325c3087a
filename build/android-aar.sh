#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied every
# AAR dependency (transitive, all scopes) to <target>/aar.
#  - unpacks each AAR to <target>/unpacked-aar/<groupId.artifactId-version>/
#  - extracts its classes.jar and libs/*.jar into <target>/classes, which Maven already puts on
#    the compile and test class paths (javac, kotlinc, surefire)
#  - compiles the app's res/ plus every AAR's res/ with aapt1 against Debian's framework-res.apk
#    into <target>/resources.ap_ and writes R.java for the app package and, through
#    --extra-packages, for each library package whose code reads its own R
# usage: android-aar.sh <target dir> <AndroidManifest.xml> <app res dir> [<app assets dir>]
set -euo pipefail
T=$1; MANIFEST=$2; APP_RES=$3; APP_ASSETS=${4:-}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAR=$T/aar; OUT=$T/unpacked-aar; GEN=$T/generated-sources/r
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "android-aar.sh: $tool not found (apt-get install aapt unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-aar.sh: $FRAMEWORK missing (apt-get install android-framework-res)" >&2; exit 1; }
rm -rf "$OUT" "$GEN"; mkdir -p "$OUT" "$GEN" "$T/classes"

res_args=(-S "$APP_RES")
asset_args=()
if [ -n "$APP_ASSETS" ] && [ -d "$APP_ASSETS" ]; then asset_args+=(-A "$APP_ASSETS"); fi
pkgs=()
shopt -s nullglob
for f in "$AAR"/*.aar; do
  d=$OUT/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    # META-INF is kept: kotlinc needs the *.kotlin_module files of Kotlin libraries (e.g. core-ktx)
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p;T;q' "$d/AndroidManifest.xml")
  has_res=
  [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ] && has_res=1
  if [ -n "$has_res" ]; then res_args+=(-S "$d/res"); fi
  # library assets (e.g. libphonenumber's metadata) go into the same package as the app's
  if [ -d "$d/assets" ]; then asset_args+=(-A "$d/assets"); fi
  # an R class is needed for a library with resources, or whose code reads <pkg>.R anyway
  # (grep -c reads to the end: with pipefail, grep -q could make unzip die of SIGPIPE)
  if [ -n "$has_res" ] || { [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -ac "${pkg//.//}/R\\$" >/dev/null; }; then
    pkgs+=("$pkg")
  fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
echo "aapt: $(( ${#res_args[@]} / 2 )) res folders, R.java for the app + ${#pkgs[@]} library packages"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" "${res_args[@]}" \
  "${asset_args[@]}" -J "$GEN" -F "$T/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
