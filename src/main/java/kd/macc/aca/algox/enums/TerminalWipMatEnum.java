package kd.macc.aca.algox.enums;

/**
 * 在产材料盘点分配的校验类型: the values of the checktype field of aca_terminalwipmatallco
 * (and of the WIP material check report's rows). "1" = 按数量 (allocated by quantity),
 * "2" = 按金额 (allocated by amount).
 */
public enum TerminalWipMatEnum {

    /** 按数量 */
    CHECKTYPE_QTY("1"),

    /** 按金额 */
    CHECKTYPE_AMOUNT("2");

    private final String value;

    TerminalWipMatEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
