#!/bin/bash
# Called by maven-antrun-plugin in generate-sources:  android-resources.sh <basedir> <build dir> <app package>
#  1. unzips every .aar that maven-dependency-plugin copied to <build>/aars/{main,test}/ into a folder of its own
#  2. runs Debian's aapt (v1) over src/main/res plus the res/ of every AAR (app first: it wins on clashes),
#     against Debian's framework-res.apk (API 29), producing
#       <build>/resources.ap_                      the binary resource apk Robolectric loads
#       <build>/generated-sources/aapt/**/R.java   R for every library package that has resources
#     The app's own R (committed in src/main/java, its ids pinned by res/values/public.xml) is dropped.
set -euo pipefail
BASE=$1; OUT=$2; APP_PKG=$3
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

extract() {  # $1 = aar file, $2 = destination folder
  rm -rf "$2"; mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"
  else python3 -c 'import sys,zipfile; zipfile.ZipFile(sys.argv[1]).extractall(sys.argv[2])' "$1" "$2"; fi
  [ -d "$2/res" ] && python3 "$BASE/tools/aapt1_compat.py" "$2/res" "$FRAMEWORK_ATTRS"
  return 0
}

# android:attr names that framework-res.apk (API 29) defines, for aapt1_compat.py
FRAMEWORK_ATTRS="$OUT/aars/framework-attrs.txt"
mkdir -p "$OUT/aars"
if [ ! -s "$FRAMEWORK_ATTRS" ] || [ "$FRAMEWORK_RES" -nt "$FRAMEWORK_ATTRS" ]; then
  "$AAPT" dump resources "$FRAMEWORK_RES" 2>/dev/null | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\).*/\1/p' > "$FRAMEWORK_ATTRS"
fi

# aapt reads a copy of src/main/res whose values/public.xml pins the ids of the committed R.java
APP_RES="$OUT/aapt/res"
rm -rf "$APP_RES"; mkdir -p "$OUT/aapt"; cp -r "$BASE/src/main/res" "$APP_RES"
python3 "$BASE/tools/r_to_public.py" "$BASE/src/main/java/${APP_PKG//.//}/R.java" "$APP_RES"
res_args=(-S "$APP_RES")
pkgs=()
for scope in main test; do
  mkdir -p "$OUT/aars/$scope"
  for aar in "$OUT/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    # the test copy also holds every main AAR (excludeScope does not drop compile scope): skip those
    if [ "$scope" = test ] && [ -e "$OUT/aars/main/$(basename "$aar")" ]; then rm -rf "$aar" "${aar%.aar}"; continue; fi
    dir="${aar%.aar}"
    [ "$dir/.stamp" -nt "$aar" ] || { extract "$aar" "$dir"; touch "$dir/.stamp"; }
    if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && pkgs+=("$pkg")
    fi
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)

GEN="$OUT/generated-sources/aapt"
rm -rf "$GEN"; mkdir -p "$GEN"
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
MANIFEST="$OUT/aapt/AndroidManifest.xml"   # copy without attributes newer than framework-res.apk knows
python3 "$BASE/tools/aapt1_compat.py" --manifest "$BASE/src/main/AndroidManifest.xml" "$MANIFEST" "$FRAMEWORK_ATTRS"
set -x
"$AAPT" package -f -m --auto-add-overlay --non-constant-id \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"
{ set +x; } 2>/dev/null
# the app's R.java is committed (ids fixed by public.xml); drop aapt's copy to avoid a duplicate class
rm -f "$GEN/${APP_PKG//.//}/R.java"
echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs, R.java for $(echo "$extra" | tr ':' '\n' | wc -l) library packages"
