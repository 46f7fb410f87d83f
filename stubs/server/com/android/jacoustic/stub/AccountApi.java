package com.android.jacoustic.stub;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.android.jacoustic.stub.StubServer.Api;
import com.android.jacoustic.stub.StubServer.Params;
import com.android.jacoustic.stub.StubServer.Refusal;
import com.android.jacoustic.stub.StubServer.Reply;
import com.android.jacoustic.stub.Store.User;

/**
 * Part of the server stand-in (not part of the app): accounts (register, log in, phone codes,
 * passwords, profile), coins (sign-in, gifts, orders, purchases, exchange codes) and their records.
 */
final class AccountApi {

    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountApi() {
    }

    static void register(Map<String, Api> t, final Store s) {
        Api register = p -> {
            String name = p.need("UserName", "用户名不能为空");
            String pwd = p.need("Password", "密码不能为空");
            if (s.byName(name) != null) {
                throw new Refusal("该用户名已被注册");
            }
            String phone = p.get("Phone");
            if (phone != null && s.byPhone(phone) != null) {
                throw new Refusal("该手机号已被绑定");
            }
            User u = s.newUser(name, pwd);
            u.nick = p.get("NickName") != null ? p.get("NickName") : name;
            u.email = p.get("Email") != null ? p.get("Email") : "";
            u.phone = phone != null ? phone : "";
            u.sex = p.get("Sex") != null ? p.get("Sex") : u.sex;
            return new Reply("注册成功", s.userList(u));
        };
        t.put("userregister", register);
        t.put("register", register);

        t.put("identifycode", p -> {
            String phone = phone(p);
            String purpose = p.get("purpose") != null ? p.get("purpose") : "register";
            boolean known = s.byPhone(phone) != null;
            if (purpose.equals("register") && known) {
                throw new Refusal("该手机号已注册");
            }
            if (!purpose.equals("register") && !known) {
                throw new Refusal("该手机号未注册");
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            s.phoneCodes.put(phone + "|" + purpose, code);
            s.lastCodes.put(phone, code);
            System.out.println("[server stand-in] 验证码 " + phone + " (" + purpose + "): " + code);
            return new Reply("验证码已发送", null);
        });

        t.put("phoneregister", p -> {
            String phone = phone(p);
            String pwd = p.need("password", "密码不能为空");
            useCode(s, phone, "register", p);
            if (s.byPhone(phone) != null || s.byName(phone) != null) {
                throw new Refusal("该手机号已注册");
            }
            User u = s.newUser(phone, pwd);
            u.phone = phone;
            return new Reply("注册成功", s.userList(u));
        });

        t.put("login", p -> {
            String name = p.need("UserName", "用户名不能为空");
            String pwd = p.need("Password", "密码不能为空");
            User u = s.byName(name) != null ? s.byName(name) : s.byPhone(name);
            if (u == null || u.pwd == null || !u.pwd.equals(pwd)) {
                throw new Refusal("用户名或密码错误");
            }
            return new Reply("登录成功", s.userList(u));
        });

        t.put("phonelogin", p -> {
            String phone = phone(p);
            useCode(s, phone, "login", p);
            User u = s.byPhone(phone);
            if (u == null) {
                throw new Refusal("该手机号未注册");
            }
            return new Reply("登录成功", s.userList(u));
        });

        t.put("thirdpartylogin", p -> {
            String key = p.need("opentype", "登录方式有误") + ":" + p.need("openid", "授权信息有误");
            for (User u : s.users.values()) {
                if (key.equals(u.openKey)) {
                    return new Reply("登录成功", s.userList(u));
                }
            }
            User u = s.newUser("open" + key.replace(':', '_'), null);
            u.openKey = key;
            u.nick = p.get("openname") != null ? p.get("openname") : u.name;
            u.head = p.get("openavatarurl") != null ? p.get("openavatarurl") : "";
            return new Reply("登录成功", s.userList(u));
        });

        t.put("resetpassword", p -> {
            String name = p.need("UserName", "请输入用户名");
            String pwd = p.need("npwd", "请输入新密码");
            User u = s.byName(name);
            if (u == null) {
                throw new Refusal("该用户不存在");
            }
            u.pwd = pwd;
            return new Reply("密码已重置", null);
        });

        t.put("phoneresetpassword", p -> {
            String phone = phone(p);
            String pwd = p.need("password", "密码不能为空");
            useCode(s, phone, "resetPassword", p);
            User u = s.byPhone(phone);
            if (u == null) {
                throw new Refusal("该手机号未注册");
            }
            u.pwd = pwd;
            return new Reply("密码已重置", s.userList(u));
        });

        t.put("changepassword", p -> {
            User u = s.me(p);
            String old = p.need("OldPassword", "请输入原密码");
            String pwd = p.need("NewPassword", "新密码不能为空");
            if (u.pwd == null || !u.pwd.equals(old)) {
                throw new Refusal("原密码错误");
            }
            u.pwd = pwd;
            return new Reply("密码修改成功", null);
        });

        t.put("bindphone", p -> {
            User u = s.me(p);
            String phone = phone(p);
            User other = s.byPhone(phone);
            if (other != null && other != u) {
                throw new Refusal("该手机号已被其他账号绑定");
            }
            u.phone = phone;
            return new Reply("绑定成功", null);
        });

        t.put("modifyuser", p -> {
            User u = s.byName(p.need("UserName", "请先登录"));
            if (u == null) {
                throw new Refusal("请先登录");
            }
            String nick = p.need("NickName", "昵称不能为空");
            String phone = p.get("Phone");
            if (phone != null && s.byPhone(phone) != null && s.byPhone(phone) != u) {
                throw new Refusal("该手机号已被其他账号绑定");
            }
            u.nick = nick;
            u.phone = phone != null ? phone : "";
            u.sex = p.get("Sex") != null ? p.get("Sex") : u.sex;
            return new Reply("保存成功", null);
        });

        t.put("modifyuserhead", p -> {
            User u = s.me(p);
            u.head = s.saveImage(p.need("HeadData", "图片数据为空"), "head_" + u.id);
            return new Reply("修改成功", u.head);
        });

        t.put("getuserinfo", p -> {
            User u = s.me(p);
            JSONObject o = s.userBean(u);
            o.put("Balance", String.valueOf(u.balance));
            return o;
        });

        t.put("getmemberissign", p -> {
            User u = s.me(p);
            if (u.signDays.contains(LocalDate.now().toString())) {
                throw new Refusal("今天已经签到过了");
            }
            return String.valueOf(s.cat.getIntValue("signCoins"));
        });

        t.put("sign", p -> {
            User u = s.me(p);
            if (!u.signDays.add(LocalDate.now().toString())) {
                throw new Refusal("今天已经签到过了");
            }
            int coins = s.cat.getIntValue("signCoins");
            s.credit(u, coins, "4", "valiable");
            return new Reply("签到成功，获得" + coins + "听币", null);
        });

        t.put("getmemberisgive", p -> (double) listenGift(s, s.me(p)));

        t.put("receivegift", p -> {
            User u = s.me(p);
            String type = p.need("type", "礼包类型有误");
            int coins;
            if (type.equals("0")) {
                coins = s.cat.getIntValue("registerGift");
                if (!u.gifts.add(type)) {
                    throw new Refusal("您已经领取过注册礼包");
                }
            } else if (type.equals("2")) {
                coins = s.cat.getIntValue("phoneGift");
                if (u.phone.isEmpty()) {
                    throw new Refusal("请先绑定手机");
                }
                if (!u.gifts.add(type)) {
                    throw new Refusal("您已经领取过绑定手机礼包");
                }
            } else if (type.equals("3")) {
                coins = listenGift(s, u);
                if (coins <= 0) {
                    throw new Refusal("暂无可领取的听币");
                }
                u.giftsTaken += coins;
            } else {
                throw new Refusal("礼包类型有误");
            }
            s.credit(u, coins, type, "valiable");
            return new Reply("领取成功，获得" + coins + "听币", null);
        });

        t.put("getrechargerecords", p -> Store.page(s.me(p).charges, p));
        t.put("getconsumerecords", p -> Store.page(s.me(p).consumes, p));

        t.put("getorderid", p -> {
            User u = s.me(p);
            int price = p.num("Price", 0);
            if (price <= 0) {
                throw new Refusal("金额有误");
            }
            String bookId = p.get("BookId");
            if (bookId != null && !bookId.equals("0")) {
                s.need(s.books, "ID", bookId, "书籍不存在");
            }
            String id = Store.now("yyyyMMddHHmmss") + s.nextId();
            JSONObject o = new JSONObject();
            o.put("UserID", u.id);
            o.put("Price", price);
            o.put("BookId", bookId == null ? "0" : bookId);
            o.put("Paid", false);
            s.orders.put(id, o);
            return new Reply("下单成功", id);
        });

        // A paid order brings its coins or its book, once; orders are paid only through payOrder.
        Api complete = p -> {
            String id = p.get("out_trade_no") != null ? p.get("out_trade_no") : p.need("OrderId", "订单号有误");
            JSONObject o = s.orders.get(id);
            if (o == null) {
                throw new Refusal("订单不存在");
            }
            if (!o.getBooleanValue("Paid")) {
                throw new Refusal("订单尚未支付");
            }
            if (o.getBooleanValue("Done")) {
                throw new Refusal("订单已处理");
            }
            o.put("Done", true);
            User u = s.users.get(o.getString("UserID"));
            JSONObject book = s.book(o.getString("BookId"));
            if (book == null) {
                s.credit(u, o.getIntValue("Price"), "5", "valiable");
            } else {
                s.buy(u, book, o.getIntValue("Price"), "支付宝", false);
            }
            return new Reply("充值成功", null);
        };
        t.put("userrecharge", complete);
        t.put("orderresult", complete);

        t.put("purchasethebook", p -> {
            User u = s.me(p);
            JSONObject book = s.need(s.books, "ID", p.get("bookid"), "书籍不存在");
            if (u.bought.contains(book.getString("ID"))) {
                throw new Refusal("您已经购买过该书");
            }
            int price = (int) Double.parseDouble(book.getString("Price"));
            if (u.balance < price) {
                throw new Refusal("余额不足，请充值");
            }
            s.buy(u, book, price, "听币", true);
            return new Reply("购买成功", null);
        });

        t.put("addbuyedbook", p -> {
            User u = s.me(p);
            JSONObject book = s.need(s.books, "ID", p.get("BookId"), "书籍不存在");
            if (Double.parseDouble(book.getString("Price")) > 0) {
                throw new Refusal("该书籍需要购买");
            }
            if (u.bought.contains(book.getString("ID")) && !u.hiddenBought.contains(book.getString("ID"))) {
                throw new Refusal("该书已在已购买中");
            }
            u.bought.add(book.getString("ID"));
            u.hiddenBought.remove(book.getString("ID"));
            return new Reply("已添加至已购买", null);
        });

        t.put("codeexchange", p -> {
            User u = s.me(p);
            JSONObject code = s.codes.get(p.need("Code", "请输入兑换码"));
            if (code == null) {
                throw new Refusal("兑换码无效");
            }
            if (code.getBooleanValue("Used")) {
                throw new Refusal("兑换码已被使用");
            }
            if (code.getString("Kind").equals("coin")) {
                s.credit(u, code.getIntValue("Num"), "1", "valiable");
            } else {
                JSONObject book = s.need(s.books, "ID", p.need("bookid", "请选择要兑换的书籍"), "书籍不存在");
                if (!s.cat.getJSONArray("exchangeBooks").contains(book.getString("ID"))) {
                    throw new Refusal("该书籍不在兑换专区");
                }
                if (u.bought.contains(book.getString("ID"))) {
                    throw new Refusal("您已经拥有该书籍");
                }
                s.buy(u, book, 0, "兑换码", false);
            }
            code.put("Used", true);
            return new Reply("兑换成功", null);
        });
    }

    private static String phone(Params p) {
        String phone = p.need("phone", "手机号不能为空");
        if (!phone.matches("1\\d{10}")) {
            throw new Refusal("手机号格式不正确");
        }
        return phone;
    }

    /** Checks the code sent to this phone for this purpose; a code works once. */
    private static void useCode(Store s, String phone, String purpose, Params p) {
        String code = p.need("identifyCode", "验证码不能为空");
        if (!code.equals(s.phoneCodes.get(phone + "|" + purpose))) {
            throw new Refusal("验证码错误");
        }
        s.phoneCodes.remove(phone + "|" + purpose);
    }

    /** Coins earned by listening and not yet taken: one for each full block of listening minutes. */
    private static int listenGift(Store s, User u) {
        return (int) (u.listenSeconds / 60 / s.cat.getIntValue("giftMinutes")) - u.giftsTaken;
    }
}
