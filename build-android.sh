#!/usr/bin/env bash
# 构建准备（pom.xml 在 generate-sources 阶段调用）：取 aars.txt 中的 AAR，把类解到 target/classes，
# 再用 Debian 的 aapt 把本应用与各 AAR 的资源编成 R 和 target/papagatescreen.ap_。参数：本地 Maven 仓库
set -euo pipefail
t=target/android
if [ ! -f $t/fetched ]; then
  rm -rf $t; mkdir -p $t/res $t/x target/classes
  # Maven 不会把 AAR 放上类路径，且其 POM 的传递依赖解析不了：逐个列出、排除传递依赖，一次取齐
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a v; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < aars.txt
    echo '</dependencies></project>'; } > $t/pom.xml
  mvn -q -B -f $t/pom.xml -Dmaven.repo.local="$1" dependency:copy-dependencies -DoutputDirectory=aar
  for f in $t/aar/*.aar; do
    n=$(basename "$f" .aar)
    x=$t/x/$n
    unzip -qo "$f" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
    grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2 >> $t/packages
    # aapt v1 不认 aapt2 的 <id name/> 简写，也不认 API 31 的 android:lStar
    [ -d "$x/res" ] && cp -r "$x/res" $t/res/$n && find $t/res/$n -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' -e 's# android:lStar="[^"]*"##g' {} +
  done
  touch $t/fetched
fi
rm -rf $t/gen; mkdir -p $t/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $(printf -- '-S %s ' $t/res/*) -J $t/gen --custom-package com.example.papagatescreen \
  --extra-packages "$(paste -sd: $t/packages)" -F target/papagatescreen.ap_
javac -nowarn -d target/classes $(find $t/gen -name R.java)
