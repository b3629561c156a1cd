#!/usr/bin/env bash
# Build step run by Maven (generate-sources): stages src/main/java without the files listed in
# build/left-out.txt, puts the AndroidX AARs' classes on the class path, and runs Debian's aapt to make
# the resource apk and the R classes of the libraries.
set -euo pipefail
T=$1
cd "$(dirname "$0")/.."

# 1. Sources: src/main/java less the files that don't compile yet.
rm -rf "$T/staged-java"
cp -r src/main/java "$T/staged-java"
while IFS= read -r p; do
  case "$p" in ''|'#'*) continue ;; esac
  rm -rf "$T/staged-java/"$p
done < build/left-out.txt

# 2. AARs: main ones into target/classes, test-only ones into target/test-classes; res/ kept for aapt.
mkdir -p "$T/classes" "$T/test-classes" "$T/aar"
res_args=()
packages=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt v1 doesn't read some of what current AARs hold.
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g'
      { grep -rl '@android:color/system_' "$dir/res" || true; } | xargs -r rm -f
      { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i '/<attr name="android:lStar"/d'
    fi
  fi
  if [ -f "$aar" ] && [ -f "$T/aars/main/$(basename "$aar")" ]; then out="$T/classes"; else out="$T/test-classes"; fi
  if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.expanded" ]; then
    unzip -q -o "$dir/classes.jar" -d "$out"
    touch "$dir/.expanded"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# 3. Resources: the app's res/ with the libraries' res/, linked against Debian's framework-res (API 29).
gen="$T/generated-sources/r"
rm -rf "$gen"
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$T/resources.ap_" --extra-packages "$extra"
# Tests run on the app's manifest merged with ui-test-manifest's (the ComponentActivity that Compose tests start);
# Robolectric reads the manifest compiled into the resource apk, so tests get an apk of their own.
mkdir -p "$T/test-manifest"
python3 - "$T" <<'PY'
import glob, re, sys
t = sys.argv[1]
main = open("src/main/AndroidManifest.xml").read()
extra = "".join(a for m in glob.glob(t + "/aar/ui-test-manifest-*/AndroidManifest.xml")
                for a in re.findall(r"<activity[^>]*/>", open(m).read()))
open(t + "/test-manifest/AndroidManifest.xml", "w").write(main.replace("</application>", extra + "</application>"))
PY
aapt package -f --auto-add-overlay -M "$T/test-manifest/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources-test.ap_"
# The app's own R is the committed dev.local.sunwindowdemo.R; aapt pins its ids through res/values/public.xml.
rm -rf "$gen/io/github/sampledev"
