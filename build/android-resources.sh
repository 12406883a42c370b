#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unzips the AAR libraries that maven-dependency-plugin copied,
# puts their classes on the class path (target/classes, test ones in target/test-classes), rewrites the three
# aapt2-only constructs in their resources, links all resources with Debian's aapt into R.java and
# target/resources.ap_, and writes the config Robolectric reads to find them.
set -euo pipefail
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/assets

unpack() { # $1 aar folder, $2 unzip dest root, $3 classes dest
  for aar in $(find "$1" -name '*.aar' 2>/dev/null | sort); do
    name=$(basename "$aar" .aar)
    dest="$2/$name"
    if [ ! -f "$dest/.done" ]; then
      rm -rf "$dest"; mkdir -p "$dest"
      unzip -q -o "$aar" -d "$dest"
      for jar in "$dest/classes.jar" "$dest"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$3" -x 'META-INF/*.kotlin_module' 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
      done
      if [ -d "$dest/res" ]; then
        # aapt v1 does not read these aapt2 forms
        find "$dest/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"\s*>\s*</id>#<item type="id" name="\1"/>#g' {} +
        find "$dest/res" -path '*/values*/*.xml' -exec perl -0pi -e 's{(<declare-styleable\b.*?</declare-styleable>)}{ my $s=$1; $s =~ s{<attr\b([^>]*)>}{ my $a=$1; $a =~ s/\s+format="[^"]*"// if $a =~ /name="android:/; "<attr$a>" }ge; $s }gse' {} +
        find "$dest/res" -path '*/layout*/*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
      fi
      touch "$dest/.done"
    fi
  done
}
unpack $T/aars/main $T/aar $T/classes
unpack $T/aars/test $T/test-aar $T/test-classes

args=(package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_)
[ -d src/main/res ] && args+=(-S src/main/res)
pkgs=()
for d in $(ls -d $T/aar/*/ | sort); do
  p=""
  [ -f "$d/AndroidManifest.xml" ] && p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # The com.android.support libraries (android.support.*) give their classes only: their resources are
  # AndroidX's under the same names and would collide; their R classes get those through --extra-packages.
  case "$p" in android.support.*) ;; *) [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res") ;; esac
  [ -n "$p" ] && pkgs+=("$p")
done
[ -d src/main/assets ] && args+=(-A src/main/assets)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt "${args[@]}" --extra-packages "$extra"

base=$(pwd); TA=$(cd $T && pwd)
mkdir -p $T/test-classes/com/android/tools
assets=$TA/assets; [ -d src/main/assets ] && assets=$base/src/main/assets
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$TA/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=com.dorvetia.dorvetia2
PROPS
