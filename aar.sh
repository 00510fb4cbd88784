#!/bin/sh
# Run by Maven in generate-sources. Maven can't resolve AARs transitively, so each Android library the app needs
# is named here and copied by a plain dependency:copy; their classes go to target/classes, and aapt makes the
# resource table and the libraries' R classes. Last it tells Robolectric where the app is.
set -e
mkdir -p target && cd target
C=1.7.5 L=2.8.7
AARS="androidx.compose.runtime:runtime-android:$C androidx.compose.runtime:runtime-saveable-android:$C
androidx.compose.ui:ui-android:$C androidx.compose.ui:ui-geometry-android:$C androidx.compose.ui:ui-graphics-android:$C
androidx.compose.ui:ui-text-android:$C androidx.compose.ui:ui-unit-android:$C androidx.compose.ui:ui-util-android:$C
androidx.compose.foundation:foundation-android:$C androidx.compose.foundation:foundation-layout-android:$C
androidx.compose.animation:animation-android:$C androidx.compose.animation:animation-core-android:$C
androidx.compose.material:material-ripple-android:$C androidx.compose.material3:material3-android:1.3.1
androidx.activity:activity:1.9.3 androidx.activity:activity-compose:1.9.3
androidx.lifecycle:lifecycle-runtime-android:$L androidx.lifecycle:lifecycle-runtime-compose-android:$L
androidx.lifecycle:lifecycle-viewmodel-android:$L androidx.lifecycle:lifecycle-viewmodel-savedstate:$L
androidx.core:core:1.13.1 androidx.core:core-ktx:1.13.1 androidx.savedstate:savedstate:1.2.1
androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0 androidx.graphics:graphics-path:1.0.1
androidx.annotation:annotation-experimental:1.4.1 androidx.arch.core:core-runtime:2.2.0
androidx.exifinterface:exifinterface:1.3.7
com.google.android.gms:play-services-tasks:18.2.0 com.google.android.gms:play-services-basement:18.4.0
androidx.test:monitor:1.8.0"
items=$(echo $AARS | sed 's|\([^: ]*\):\([^: ]*\):\([^: ]*\)|<artifactItem><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>aar</type></artifactItem>|g')
echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aar</artifactId><version>1</version><build><plugins><plugin>
<artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><outputDirectory>aar</outputDirectory>
<artifactItems>$items</artifactItems></configuration></plugin></plugins></build></project>" > aar.xml
mvn -q -B -f aar.xml dependency:copy
rm -rf lib gen && mkdir -p lib gen classes test-classes/com/android/tools
res=; pkgs=
for aar in aar/*.aar; do
  d=lib/$(basename $aar .aar); unzip -qo $aar -d $d
  to=classes; case $d in *monitor*) to=test-classes;; esac  # Robolectric's own, for the tests alone
  for jar in $d/classes.jar $d/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d $to; done
  [ -d $d/res ] || continue
  find $d/res -name '*.xml' | xargs -r sed -i -e '/name="android:lStar"/d' -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g'
  res="$res -S $d/res"; pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res $res --extra-packages ${pkgs#:} -J gen -F resources.ap_
rm gen/com/example/brujulakatarsis/R.java
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.brujulakatarsis\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
