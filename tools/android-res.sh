#!/usr/bin/env bash
# Links src/main/res + every AAR's res/ with Debian's aapt against framework-res (API 29),
# generates R.java for every library package, writes Robolectric's test_config.properties.
# Adapted from the shared build recipe; the R check also matches ids with capitals (Theme_OBack).
# usage: android-res.sh <basedir> <build dir> <app package> <java home>
set -euo pipefail
base=$1; t=$2; app=$3; jdk=$4
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
# unpack each AAR copied by maven-dependency-plugin into target/aar-{main,test}/<file name>/
for scope in main test; do
  rm -rf "$t/aar-$scope"; mkdir -p "$t/aar-$scope"
  for f in "$t/aar-files/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d="$t/aar-$scope/$(basename "$f" .aar)"; mkdir -p "$d"
    (cd "$d" && "$jdk/bin/jar" xf "$f")
  done
done
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-res" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
sargs=(); pkgs=()
for d in "$t"/aar-main/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$t/aar-res/$n"
    # framework-res of API 29 has no android:lStar (API 31): drop it from the copy given to aapt
    # ... and has no API 30+ resources (material3's values-v31 uses @android:color/system_*)
    find "$t/aar-res/$n" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    # aapt 1 does not know aapt2's <id name="x"/> shorthand
    find "$t/aar-res/$n" -path '*/values*' -name '*.xml' -exec sed -i \
      -e '/android:lStar/d' -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
    sargs+=(-S "$t/aar-res/$n")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(tr -s ' \n\t' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$app" | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$base/src/main/res" "${sargs[@]}" \
  --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# the app's own R is a committed source file: drop aapt's copy (after checking it agrees)
gen="$t/generated-sources/r/${app//.//}/R.java"
committed="$base/src/main/java/${app//.//}/R.java"
for f in $(grep -o '[A-Za-z_]* *= *0x7f[0-9a-f]*' "$committed" | tr -d ' '); do
  grep -q "${f%%=*}=${f#*=};" <(tr -d ' ' < "$gen") || { echo "R mismatch: $f not in aapt's R.java" >&2; exit 1; }
done
rm "$gen"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$app
PROPS
