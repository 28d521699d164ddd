#!/usr/bin/env bash
# Installs and starts the MariaDB server the tests run against, lets root log in over TCP with
# password 000000, and creates database maven with the MySQL schema. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  mkdir -p /run/mysqld
  chown mysql:mysql /run/mysqld
  start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd -- --user=mysql
  for _ in $(seq 60); do
    mariadb-admin ping --silent >/dev/null 2>&1 && break
    sleep 1
  done
fi

# The script keeps logging in over the socket; the tests log in over TCP with the password.
mariadb -e "ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('000000');
CREATE DATABASE IF NOT EXISTS maven CHARACTER SET utf8mb4;"
mariadb maven < src/main/resources/schema/mysql.sql
