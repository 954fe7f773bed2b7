package com.garbelix.sdk;

public class GPCSDKConstant {

    /**
     * Where an app config came from: the server, the local backup, the rescue copy, or unknown.
     */
    public enum GPCAppSource {
        REMOTE, LOCAL, RESCUE, UNKNOWN
    }

    /**
     * The three kinds of server that app configs are loaded from, in the order they are tried.
     */
    public enum CDNType {
        DYNAMIC_ADDRESS, SND_ADDRESS, STATIC_ADDRESS
    }

    public enum GPCAppConfigContentFormat {
        DEFAULT
    }

    /**
     * How the player of a session logged in. Each type has the name the account servers give it
     * ("token_info.type"); NONE is the type of no session.
     */
    public enum GPCLoginType {
        /**
         * Sessions are stored by the constant's name(), so renaming a constant makes stored
         * sessions of that type restore as NONE.
         */
        NONE(""), GUEST("guest"), GOOGLE_PLAY("googleplay");

        private final String typeName;

        GPCLoginType(String typeName) {
            this.typeName = typeName;
        }

        /**
         * NONE for a name that no type has.
         */
        public static GPCLoginType getInstanceFromTypeName(String typeName) {
            for (GPCLoginType type : values()) {
                // NONE is skipped, so a name no type has, or null, also ends in NONE.
                if (type != NONE && type.typeName.equals(typeName)) {
                    return type;
                }
            }
            return NONE;
        }

        public static String getLoginTypeValue(GPCLoginType type) {
            // A null type is written as NONE's empty name.
            return type == null ? NONE.typeName : type.typeName;
        }
    }

    /**
     * The store a payment goes through.
     */
    public enum PaymentType {
        GOOGLE_PLAY("googleplay"), SAMSUNG("samsung"), HUAWEI("huawei"), AMAZON("amazon"), RUSTORE("rustore");

        private final String name;

        PaymentType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The kind of an in-app order as the payment gateway reads it from the payload: a normal purchase ("1") or
     * the repayment of a fraudulent one ("5").
     */
    public enum OrderType {
        /**
         * The values are what the gateway reads, so they must not change.
         */
        NORMAL("1"), FRAUD_REPAY("5");

        private final String value;

        OrderType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
