-- Configuration of Debian's prosody, the XMPP server the app logs in to (im.voip.example:5222).
-- stubs/start runs it as root, named by its absolute path; data lives under target/stubs.
local here = debug.getinfo(1, "S").source:match("^@(.*)/stubs/prosody/[^/]*$")

data_path = here .. "/target/stubs/prosody-data"
pidfile = here .. "/target/stubs/prosody.pid"
log = { info = here .. "/target/stubs/prosody.log" }
certificates = here .. "/target/stubs/prosody-data"
-- the checkout may lie in a folder that the user prosody cannot enter (mode 700, under /root)
run_as_root = true

modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "vcard"; "posix" }
modules_disabled = { "tls"; "s2s" }

c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
-- A voice message travels as Base64 in one message body; 60 s of 8 kHz 16-bit audio is 1.3 MB.
c2s_stanza_size_limit = 2 * 1024 * 1024
authentication = "internal_plain"
storage = "internal"

VirtualHost "im.voip.example"
