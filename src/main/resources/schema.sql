-- mc_datacenter_update_log as UpgradestateService reads it (the upgrade engine stand-in writes its rows here too)
create table t_mc_updatacenterlog (fid bigint primary key, fscriptname varchar(1000), fuserid bigint, flog clob, fdatacenterid bigint, fversion bigint);
