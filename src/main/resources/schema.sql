-- mc_datacenter_update_log as UpgradestateService reads it (the upgrade engine stand-in writes its rows here too)
create table if not exists t_mc_updatacenterlog (fid bigint primary key, fscriptname varchar(1000), fuserid bigint, flog clob, fdatacenterid bigint, fversion bigint);
-- GetEnvAndTenantsInfoService: tenant permissions of the console's users
create table if not exists t_mc_permitdetail (fentity varchar(50), fuserid bigint, foperationtype varchar(50));
create table if not exists t_mc_permit (fentity varchar(50), fuserid bigint, fentityid bigint);
create table if not exists t_mc_user (fid bigint primary key, ftruename varchar(100), fphone varchar(30));
-- GetFirstUpgradeVersionInfo: the first upgrade of each product of a tenant, and the tenants' numbers
create table if not exists t_mc_upgradefirstrecord (ftenantid bigint, fproductnumber varchar(100), fversion varchar(100), fupdatetime timestamp);
create table if not exists t_mc_tenants (fid bigint primary key, fnumber varchar(100));
