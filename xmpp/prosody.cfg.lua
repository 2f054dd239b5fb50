-- Local XMPP server for running and testing Chat: loopback only, TLS with the certificate that
-- .ci/run makes for localhost, SASL login, and the conference component of Chat's rooms.
run_as_root = true
daemonize = false
data_path = "target/xmpp"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
log = { info = "*console" }

modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "admin_shell" }
c2s_require_encryption = true
authentication = "internal_plain"
certificates = "../target/xmpp"

VirtualHost "localhost"

Component "conference.chat.example" "muc"
    muc_room_locking = false
