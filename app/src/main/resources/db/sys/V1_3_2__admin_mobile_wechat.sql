-- 管理员的手机号与微信openid，用于短信验证码登录与微信登录（README）
update sys_user set mobile = '13900000000', wechat_openid = 'wx-openid-admin' where id = 1;
