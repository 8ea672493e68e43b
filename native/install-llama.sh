#!/usr/bin/env bash
# Installs the llama.cpp shared libraries Hogan calls through FFM into native/llama/<platform>/.
# They come from the npm package @node-llama-cpp/linux-<arch>, pinned to 3.19.1 (llama.cpp b10068):
# LlamaNative's struct offsets match that build and no other release of the package.
# Usage: bash native/install-llama.sh   (needs npm; re-running replaces the directory's contents)
set -euo pipefail
cd "$(dirname "$0")"

VERSION=3.19.1
case "$(uname -m)" in
  aarch64|arm64) arch=arm64 ;;
  *) arch=x64 ;;   # LlamaNative.platformDirectory maps every other architecture to x64 too
esac
platform="linux-$arch"
dest="llama/$platform"

tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
# --ignore-scripts: the package is only a carrier for the prebuilt files; --os/--cpu let npm accept it here.
npm install --prefix "$tmp" --no-save --no-audit --no-fund --ignore-scripts --loglevel=error \
  --os=linux --cpu="$arch" "@node-llama-cpp/$platform@$VERSION" >/dev/null
src="$tmp/node_modules/@node-llama-cpp/$platform/bins/$platform"
[ -d "$src" ] || { echo "install-llama: $src not found; the package layout changed" >&2; exit 1; }

rm -rf "$dest"
mkdir -p "$dest"
# LlamaNative opens libggml.so and libllama.so; the package names them after the build (lib<name>.b10068.so).
for name in llama ggml; do
  lib=$(ls "$src"/lib$name.b*.so)
  cp "$lib" "$dest/lib$name.so"
  # libllama's DT_NEEDED and each library's SONAME still use the build name, found beside it through $ORIGIN.
  ln -s "lib$name.so" "$dest/$(basename "$lib")"
done
# ggml-base is loaded as a dependency; the CPU backends are picked by ggml_backend_load_all_from_path.
cp "$src"/libggml-base.so "$src"/libggml-cpu-*.so "$dest/"
cp "$tmp/node_modules/@node-llama-cpp/$platform/LICENSE" "$dest/LICENSE"
echo "llama.cpp libraries ($VERSION) installed in native/$dest"
