CREATE TABLE IF NOT EXISTS `tbl_acs_config` (
  `server_ip` VARCHAR(64),
  `server_type` VARCHAR(32) NOT NULL,
  `stun_port` INT,
  `ssh_user` VARCHAR(64),
  `ssh_pwd` VARCHAR(128),
  `ssh_host` VARCHAR(128),
  `ssh_port` INT,
  `tunnel_sub_domain` VARCHAR(128),
  `tunnel_http_srv` VARCHAR(128),
  `cpe_req_user` VARCHAR(64),
  `cpe_req_pwd` VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS `tbl_acs_ssh_tunnel` (
  `id` INT AUTO_INCREMENT PRIMARY KEY,
  `ip` VARCHAR(64),
  `port` INT,
  `sn` VARCHAR(16),
  `state` VARCHAR(32),
  `gmt_create` BIGINT,
  `gmt_expire` BIGINT
);

CREATE TABLE IF NOT EXISTS `tbl_acs_ssh_tunnel_port` (
  `ip` VARCHAR(64),
  `port` INT NOT NULL PRIMARY KEY,
  `state` INT NOT NULL,
  `sn` VARCHAR(16),
  `domain` VARCHAR(255)
);
