#!/usr/bin/env bash
# Starts what the app needs (Parse Server; the server stand-in starts inside the run) and opens the
# app under Robolectric, its host here: prints the texts of the screen it lands on, writes target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
trap 'bash scripts/parse-server.sh stop' EXIT
bash scripts/parse-server.sh start
mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=true
