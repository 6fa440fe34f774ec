/*
 * Defines location algorithm types, each pairing a numeric id with a name string equal to its
 * constant name; valueOf(int) maps an id back to its constant.
 */
package com.cyrenex.android.location.api;

/**
 * 位置信息算法的类型
 */
public enum WzLocationTech
{
    /**
     * 指纹定位
     */
    FINGERPRINT(2, "FINGERPRINT"),

    /**
     * 惯导
     */
    INERTIAL(3, "INERTIAL"),

    /**
     * 服务端定位
     */
    SERVER(4, "SERVER"),

    RANDOM(7, "RANDOM"),

    /**
     * GNSS
     */
    GNSS(1, "GNSS"),

    /**
     * 芯片差分
     */
    CHIP_DIFF(5, "CHIP_DIFF"),

    /**
     * SDK差分
     */
    SDK_DIFF(6, "SDK_DIFF"),

    /**
     * RTK
     */
    RTK(8, "RTK"),

    /**
     * 步行惯导
     */
    WALKINERTIAL(9, "WALKINERTIAL");


    /**
     * Constants are declared out of id order, so this id differs from ordinal(): GNSS has id 1 but
     * ordinal 4.
     */
    private int id;
    private String name;

    private WzLocationTech(int value, String name)
    {
        id = value;
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public int getId()
    {
        return this.id;
    }

    /**
     * 根据位置信息算法数字获取算法类型的枚举类型
     *
     * @param value 位置信息算法数字
     * @return 位置信息算法对应的枚举类型
     */
    public static WzLocationTech valueOf(int value)
    {
        // Linear scan in declaration order; ids are distinct, so valueOf(9) returns WALKINERTIAL.
        for (WzLocationTech tech : WzLocationTech.values())
        {
            if (tech.id == value)
            {
                return tech;
            }
        }
        // Ids outside 1–9, such as 0, reach here and throw without a message.
        throw new IllegalArgumentException();
    }

}
