#!/usr/bin/env bash
# Stand-in for the corporate network (not the real servers or share): makes this machine answer
# as mojave.corp.example and build7.corp.example (OpenSSH on 127.0.0.1, password login) and
# points /steamboat/corp/docs/tools at stubs/tools. Run as root; safe to run again.
# Usage: corp-network.sh ACCOUNT PASSWORD
set -euo pipefail
account=$1 password=$2
hosts="mojave.corp.example build7.corp.example"
stubs=$(cd "$(dirname "$0")" && pwd)

grep -q "mojave.corp.example" /etc/hosts || echo "127.0.0.1 $hosts" >> /etc/hosts

# The login account; an existing account's password is never touched
if ! id "$account" > /dev/null 2>&1; then
	useradd -m -s /bin/bash "$account"
	echo "$account:$password" | chpasswd
fi

printf 'ListenAddress 127.0.0.1\nPasswordAuthentication yes\n' > /etc/ssh/sshd_config.d/corp-standin.conf
mkdir -p /run/sshd && ssh-keygen -A
pkill -x sshd || true
sleep 1
/usr/sbin/sshd

# The tools share
mkdir -p /steamboat/corp/docs
ln -sfn "$stubs/tools" /steamboat/corp/docs/tools

# Cache the servers' host key for PuTTY and plink of root and of the account
for host in $hosts; do
	echo y | plink -ssh "$host" -l "$account" -pw "$password" true > /dev/null 2>&1
	echo y | su "$account" -c "plink -ssh $host -l $account -pw '$password' true" > /dev/null 2>&1
done
