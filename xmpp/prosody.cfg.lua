-- Local XMPP server for running and testing Chat: loopback only, no TLS certificates,
-- legacy (non-SASL) login as Chat uses it, and the conference component of Chat's rooms.
run_as_root = true
daemonize = false
data_path = "target/xmpp"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
log = { info = "*console" }

modules_enabled = { "roster", "saslauth", "legacyauth", "disco", "ping" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

VirtualHost "localhost"

Component "conference.chat.example" "muc"
    muc_room_locking = false
