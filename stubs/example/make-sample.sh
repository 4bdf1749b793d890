#!/usr/bin/env bash
# Writes a sample server home (<dir>/home) and resource site (<dir>/site) into the folder it is
# given, with keys and work files in <dir>/keys; the agent's classes must be compiled first.
# Usage: make-sample.sh <dir> [classes dir] (PORT sets the port of resource.url, 8765 by default)
set -e
src=$(cd "$(dirname "$0")" && pwd)
classes=$(cd "${2:-$src/../../target/classes}" && pwd)
mkdir -p "$1" && out=$(cd "$1" && pwd)
home=$out/home site=$out/site keys=$out/keys
mkdir -p "$home/conf" "$home/lib" "$site/certs" "$site/sample" "$keys" "$out/extra"
cat > "$home/conf/delta_agent.properties" <<EOP
product.name=Sample
resource.url=http://127.0.0.1:${PORT:-8765}
manifest.edition=standard
input.provider.class=example.ExampleHost\$ConsoleInput
patchinstaller.class=example.ExampleHost\$Installer
patchstatus.listener.class=example.ExampleHost\$StatusPrinter
skip.pending.hotswap=false
schedule.timeunit=minutes
schedule.periodicity=1
reminder.periodicity=1
init.delay=0
sync.certificates=true
sync.patches=emergency
EOP
echo keystore.password=changeit > "$home/conf/um_instance.config"
echo Sample=1.0 > "$home/conf/versions.props"
echo "UpdateManager-Version: 2046" > "$keys/manifest.txt"
jar cfm "$home/lib/AdventNetUpdateManagerInstaller.jar" "$keys/manifest.txt"

# Certificates: a CA and a signer it issued, a self-signed signer and one to blacklist.
kt() { keytool -storepass changeit -keypass changeit -keyalg RSA "$@" 2>/dev/null; }
kt -genkeypair -keystore "$keys/ca.p12" -alias ca -dname CN=SampleCA -ext bc:c
kt -genkeypair -keystore "$keys/signer.p12" -alias signer -dname "CN=SampleSigner, O=Sample"
kt -genkeypair -keystore "$keys/self.p12" -alias self -dname "CN=SampleSelfSigned, O=Sample"
kt -genkeypair -keystore "$keys/revoked.p12" -alias revoked -dname CN=SampleRevoked
kt -exportcert -keystore "$keys/ca.p12" -alias ca -rfc -file "$site/certs/ca.pem"
kt -certreq -keystore "$keys/signer.p12" -alias signer -file "$keys/signer.csr"
kt -gencert -keystore "$keys/ca.p12" -alias ca -rfc -infile "$keys/signer.csr" -outfile "$site/certs/signer.pem"
kt -importcert -noprompt -keystore "$keys/signer.p12" -alias ca -file "$site/certs/ca.pem"
kt -importcert -noprompt -keystore "$keys/signer.p12" -alias signer -file "$site/certs/signer.pem"
kt -exportcert -keystore "$keys/self.p12" -alias self -rfc -file "$site/certs/selfsigned.pem"
kt -exportcert -keystore "$keys/revoked.p12" -alias revoked -file "$site/certs/revoked.der"
echo '{"Sample": "sample/sample.manifest"}' > "$site/product.manifest"
echo '{"active": ["certs/ca.pem", "certs/signer.pem"], "blacklisted": [], "expired": []}' > "$site/certificate.manifest"
echo '{"edition": {"standard": {"active": ["certs/ca.pem", "certs/signer.pem", "certs/selfsigned.pem"], "blacklisted": ["certs/revoked.der"], "expired": []}}}' > "$site/sample/sample-certificate.manifest"

# The 1.2 patch swaps in the example's status printer with another prefix; the failing variant of
# it also brings a hot-swap handler whose postInvoke fails.
sed 's/\[printer 1\.0\]/[printer 1.2]/' "$src/ExampleHost.java" > "$keys/ExampleHost.java"
mkdir -p "$keys/swap" "$keys/fail/com/zoho/delta/agent"
cat > "$keys/fail/HotSwapHandlerImpl.java" <<'EOJ'
package com.zoho.delta.agent;
public class HotSwapHandlerImpl implements com.adventnet.tools.update.installer.HotSwapHandler {
	public boolean allowPatchUpgrade(java.util.Properties inf) { return true; }
	public void preInvoke() {}
	public void revertPreInvoke(Throwable cause) {}
	public void postInvoke() throws Exception { throw new Exception("postInvoke failed"); }
	public void revertPostInvoke(Throwable cause) {}
}
EOJ
javac -nowarn -cp "$classes" -d "$keys/swap" "$keys/ExampleHost.java"
javac -nowarn -cp "$classes" -d "$keys/fail" "$keys/fail/HotSwapHandlerImpl.java"

entries=
# ppm <file> <from> <version> <type> <signer> <hotswap> [<extra file> ...] into <target dir>
ppm() {
	local file=$1 from=$2 version=$3 type=$4 signer=$5 hotswap=$6 dir=$keys/ppm-$1; shift 6
	rm -rf "$dir" && mkdir -p "$dir"
	echo "<patch version=\"$version\" hotswap=\"$hotswap\"/>" > "$dir/inf.xml"
	for extra in "$@"; do cp -r "$extra" "$dir/"; done
	jar cf "$target/$file" -C "$dir" .
	jarsigner -keystore "$keys/$signer.p12" -storepass changeit "$target/$file" "$signer" > /dev/null
	local sum=$(sha512sum "$target/$file" | cut -d' ' -f1)
	entries="$entries{\"file\": \"$file\", \"from\": \"$from\", \"version\": \"$version\", \"type\": \"$type\", \"checksum\": \"$sum\", \"validity\": \"2099-12-31 23:59\"},"
}
echo "Sample EULA: use this patch only with the sample product." > "$keys/eula.txt"
mkdir -p "$keys/hotswap/example"
cp "$keys/swap/example/ExampleHost\$StatusPrinter.class" "$keys/hotswap/example/"
target=$out/extra
ppm sample-1.2.ppm 1.1 1.2 Security self true "$keys/hotswap" "$keys/fail/com"
entries=
target=$site/sample
ppm sample-1.1.ppm 1.0 1.1 Security signer true "$keys/eula.txt"
ppm sample-1.2.ppm 1.1 1.2 Security self true "$keys/hotswap"
ppm sample-1.0-1.2.ppm 1.0 1.2 Feature signer false
echo "{\"Sample\": {\"edition\": {\"standard\": {\"patches\": [${entries%,}]}}}}" > "$site/sample/sample.manifest"
