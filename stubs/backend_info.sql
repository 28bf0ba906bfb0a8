-- the backend_info row of the ONTAP stand-in (stubs/ontap.py at its default ONTAP_PORT)
INSERT INTO backend_info (host_name, api_url, user_name, password) VALUES ('ontap-stub', 'http://127.0.0.1:18080', 'admin', 'stub-password');
