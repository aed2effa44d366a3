#!/bin/sh
# What Gradle's Android plugin would do before javac: the classes of android-libs.txt go to
# target/classes; aapt compiles all resources and writes the libraries' R classes to target/gen.
set -e
T=$PWD/target L=$PWD/target/libs C=node_modules/@capacitor/android/capacitor/src/main
rm -rf $L
mkdir -p $L $T/classes/com/android/tools $T/gen $T/assets
echo "<project><modelVersion>4.0.0</modelVersion><groupId>l</groupId><artifactId>l</artifactId><version>1</version><dependencies>$(sed 's#\(.*\):\(.*\):\(.*\):\(.*\)#<dependency><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>#' android-libs.txt)</dependencies></project>" >$L/pom.xml
mvn -q -f $L/pom.xml dependency:copy-dependencies -DoutputDirectory=$L
cd $L
S= P=com.getcapacitor.android
for f in *.jar; do unzip -qo $f -d $T/classes; done
for f in *.aar; do
  d=${f%.aar}
  unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] && S="$S -S $L/$d/res"
  [ -s $d/R.txt ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# Debian's aapt knows neither android:lStar (API 31), which androidx.core names, nor <id> tags.
sed -i -e '/android:lStar/d' -e 's#<id name=#<item type="id" name=#' */res/values/values.xml
cd ../..
cp -r src/main/assets/. $C/assets/. $T/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $C/res $S -A $T/assets -J $T/gen -F $T/app.ap_ --extra-packages $P
rm $T/gen/ge/metaroom/portal/R.java
printf 'android_merged_manifest=src/main/AndroidManifest.xml\nandroid_merged_assets=target/assets\nandroid_resource_apk=target/app.ap_\n' >$T/classes/com/android/tools/test_config.properties
