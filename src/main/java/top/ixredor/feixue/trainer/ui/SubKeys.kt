/*
 * Defines the string keys that an FxRoute.Sub carries to name which secondary page to open,
 * grouped by area under short heading comments. Each key is a const val, so the literal string is
 * copied in wherever it is used. Every value here is distinct, and any new key needs a value not
 * used by the others so that two pages never share one string.
 */
package top.ixredor.feixue.trainer.ui

/**
 * [FxRoute.Sub] 的 key 常量。
 */
object SubKeys {
    // account
    const val USER_INFO = "user_info"
    const val TASK = "task"
    const val COIN = "coin"
    const val LEVEL = "level"
    const val PROPS_SHOP = "props_shop"
    const val LIKE_RECORD = "like_record"
    const val RECHARGE = "recharge"
    const val VIP = "vip"

    // mutual
    const val RANK = "rank"
    const val FRIENDS = "friends"
    const val FRIEND_HOME = "friend_home"
    const val FRIEND_SEARCH = "friend_search"
    const val FRIEND_MANAGE = "friend_manage"
    const val MESSAGES = "messages"
    const val WATCHLIST = "watchlist"
    const val WB_CHALLENGE = "wb_challenge"
    /**
     * VIP_PRIVILEGE is a separate key from VIP in the account group, even though both values start
     * with "vip".
     */
    const val VIP_PRIVILEGE = "vip_privilege"

    // training
    const val OFFLINE_PK = "offline_pk"
    const val PK_RANK = "pk_rank"
    const val SEASON = "season"
    const val QUARTER = "quarter"
    const val RICH_EXAM = "rich_exam"
    const val NOTE = "note"
    const val PK_HISTORY = "pk_history"
    const val PK_RULE = "pk_rule"

    // mine
    const val EXCHANGE = "exchange"
    /**
     * SETTINGS sits in the mine group, while the keys for the individual settings pages follow
     * under the settings heading below.
     */
    const val SETTINGS = "settings"
    const val ABOUT = "about"
    const val RESET_CARD = "reset_card"

    // agent（推广员）
    const val AGENT_CENTER = "agent_center"
    const val AGENT_CONTRACT = "agent_contract"
    // 合伙机构
    const val PARTNER_JOIN = "partner_join"
    const val PARTNER_DETAIL = "partner_detail"
    const val PARTNER_INCOME = "partner_income"
    const val PARTNER_FRIENDS = "partner_friends"
    const val AGENT_INVITED = "agent_invited"
    const val AGENT_COMMISSION = "agent_commission"
    const val AGENT_WITHDRAW = "agent_withdraw"
    /**
     * AGENT_WITHDRAW_REC is its own key; its value is AGENT_WITHDRAW's value with a suffix added.
     */
    const val AGENT_WITHDRAW_REC = "agent_withdraw_rec"
    const val AGENT_TYPE = "agent_type"

    // register/login
    const val LOGIN = "login"

    // profile hub
    const val PROFILE = "profile"
    /**
     * COIN_RECORD_FULL is distinct from COIN in the account group.
     */
    const val COIN_RECORD_FULL = "coin_record_full"
    const val STRATEGY = "strategy"
    const val WORKBOOK = "workbook"
    const val HISTORY_DATA = "history_data"
    const val TRAIN_DATA = "train_data"
    const val TRAIN_OVERVIEW = "train_overview"
    const val SPECIAL_TRAIN = "special_train"

    // settings
    const val SAFE = "safe"
    const val CHANGE_PWD = "change_pwd"
    const val BIND_PHONE = "bind_phone"
    const val VERIFY_ID = "verify_id"
    const val SIGNATURE = "signature"

    // notice
    const val NOTICE_CENTER = "notice_center"

    // feedback（意见反馈）
    const val FEEDBACK = "feedback"
    /**
     * These keys share the feedback prefix but are separate from FEEDBACK above.
     */
    const val FEEDBACK_HOME = "feedback_home"
    const val FEEDBACK_FAQ = "feedback_faq"
    const val FEEDBACK_SUBMIT = "feedback_submit"
    const val FEEDBACK_MY = "feedback_my"
    const val FEEDBACK_LIST = "feedback_list"
    const val FEEDBACK_DETAIL = "feedback_detail"
}
