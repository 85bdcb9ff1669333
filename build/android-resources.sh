#!/usr/bin/env bash
# Does here what Gradle's Android plugin does elsewhere, for Maven's generate-sources phase:
# fetches Capacitor's Android library from npm, puts each AAR's classes on the class path, makes its
# resources readable by Debian's aapt (v1), packages them with the app's, and writes the R classes
# and the file through which Robolectric finds the packaged app.
set -euo pipefail
t=target
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund --prefer-offline
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for aar in $t/aars/*.aar; do
  n=$(basename "$aar" .aar) d=$t/aar/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d/res" && unzip -qo "$aar" -d "$d/raw"
    case $n in monitor-*|espresso-*) out=$t/test-classes;; *) out=$t/classes;; esac
    for j in "$d"/raw/classes.jar "$d"/raw/libs/*.jar; do
      [ ! -f "$j" ] || unzip -qo "$j" -d "$out"
    done
    if [ -d "$d/raw/res" ]; then
      # Qualifier folders for API 30 and up name attributes that aapt's API 29 framework lacks.
      (cd "$d/raw/res" && find . -type f ! -path './*-v3[0-9]/*' ! -path './*-v3[0-9]-*/*' -exec cp --parents {} ../../res \;)
      # aapt v1 reads none of these aapt2-era forms: rewrite them into ones it reads.
      find "$d/res" -name '*.xml' -print0 | xargs -0 perl -e '
        my %macro;
        for (@ARGV) { open my $in, "<", $_; local $/; my $s = <$in>;
          $macro{$1} = $2 while $s =~ m{<macro name="([^"]+)">\s*([^<]*?)\s*</macro>}g }
        for my $f (@ARGV) { open my $in, "<", $f; local $/; my $s = <$in>; close $in;
          $s =~ s{<macro name="[^"]+">[^<]*</macro>}{}g;
          $s =~ s{\@macro/([\w.]+)}{$macro{$1}}g;
          $s =~ s{<id name=}{<item type="id" name=}g;
          $s =~ s{(<attr name="android:\w+")\s+format="[^"]*"}{$1}g;
          $s =~ s{<attr format="[^"]*" (name="android:\w+")}{<attr $1}g;
          $s =~ s{<dimen name="([^"]+)">([-\d.]+%)</dimen>}{<item type="dimen" format="fraction" name="$1">$2</item>}g;
          $s =~ s{<attr name="android:lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g;
          $s =~ s{\s+android:lStar="[^"]*"}{}g;
          $s =~ s{<item name="android:lStar">[^<]*</item>}{}g;
          $s =~ s{"\@id/}{"\@+id/}g if $f =~ m{/layout[^/]*/};
          open my $out, ">", $f; print $out $s }'
    fi
  fi
  [ -z "$(ls "$d/res")" ] || res+=(-S "$d/res")
  [ ! -s "$d/raw/R.txt" ] || pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/raw/AndroidManifest.xml")")
done
cap=node_modules/@capacitor/android/capacitor/src/main
fw=/usr/share/android-framework-res/framework-res.apk
# The app's own R (com.bralerix.qcb.R) is committed; the generated main R goes to Capacitor's package.
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $fw \
  -S src/main/res -S $cap/res "${res[@]}" -A $cap/assets -F $t/resources.ap_ -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.bralerix.qcb
PROPS
