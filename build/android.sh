#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path: this unpacks the AARs
# that it copied to target/aars, puts their classes into target/classes (test scope: target/test-classes),
# and makes R and the resources apk target/app.ap_ (read by Robolectric) with Debian's aapt.
# Argument: the javac to compile R with.
set -e
javac="$1"
cd "$(dirname "$0")/.."
t=target
stamp=$t/android.stamp
if [ -f $stamp ] && [ -z "$(find pom.xml build src/main/AndroidManifest.xml src/main/res -newer $stamp)" ]; then
  exit 0
fi
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf $t/aar $t/gen
mkdir -p $t/classes $t/test-classes $t/gen
res=()
packages=()
for aar in $t/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  out=$t/classes
  [ "$scope" = test ] && out=$t/test-classes
  d=$t/aar/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out -x 'META-INF/*'
  done
  if [ "$scope" != test ] && [ -d "$d/res" ]; then
    # aapt v1 reads none of these aapt2-only forms
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' -e 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
  fi
  if [ "$scope" != test ] && [ -f "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $framework -J $t/gen -F $t/app.ap_ --extra-packages "$extra"
find $t/gen -name R.java > $t/gen/sources.txt
"$javac" -nowarn -d $t/classes @$t/gen/sources.txt
touch $stamp
