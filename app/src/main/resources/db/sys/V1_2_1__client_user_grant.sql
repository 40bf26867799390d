-- 业务客户端可为用户获取令牌（client_user）
update oauth2_registered_client set authorization_grant_types = concat(authorization_grant_types, ',client_user') where client_id = 'client_business';
