#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it when it is not running,
# creates the test databases and their user on loopback, then runs the given command (mvn -B test
# when none is given). Safe to run again on a machine where all that is done.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  service mariadb start
fi

mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS db233_test;
CREATE DATABASE IF NOT EXISTS db233_test2;
CREATE USER IF NOT EXISTS 'db233'@'localhost' IDENTIFIED BY 'db233';
CREATE USER IF NOT EXISTS 'db233'@'127.0.0.1' IDENTIFIED BY 'db233';
GRANT ALL ON db233_test.* TO 'db233'@'localhost';
GRANT ALL ON db233_test.* TO 'db233'@'127.0.0.1';
GRANT ALL ON db233_test2.* TO 'db233'@'localhost';
GRANT ALL ON db233_test2.* TO 'db233'@'127.0.0.1';
SQL

if [ $# -eq 0 ]; then
  set -- mvn -B test
fi
exec "$@"
