/*
 * Hides sensitive values by keeping a few edge characters and putting asterisks in place of the
 * rest. mask runs a fixed chain of regex rules over free text, while the other functions each mask
 * a single email, token or phone number on its own.
 */
package `fun`.obdano.hanako.utils

/**
 * 敏感数据脱敏工具类
 */
object SensitiveDataMasker {

    /**
     * 脱敏文本中的敏感信息
     */
    fun mask(text: String): String {
        // Blank input is returned as is, without running any pattern.
        if (text.isBlank()) return text
        
        // Each rule works on the previous rule's output, so the order decides which rule takes a
        // digit run; a 16-digit run like 6222021234567890 passes the phone and identity rules and
        // becomes ****7890.
        var result = text
        
        // 脱敏密码
        result = result.replace(Regex("(?i)(password[\"\\s:=]+)(\\S+)")) { 
            "${it.groupValues[1]}***"
        }
        
        // 脱敏 Bearer Token
        result = result.replace(Regex("(?i)(bearer\\s+)(\\S{8})(\\S+)(\\S{4})")) { 
            "${it.groupValues[1]}${it.groupValues[2]}***${it.groupValues[4]}"
        }
        
        // 脱敏 Access Token
        result = result.replace(Regex("(?i)(token[\"\\s:=]+)(\\S{8})(\\S+)(\\S{4})")) { 
            "${it.groupValues[1]}${it.groupValues[2]}***${it.groupValues[4]}"
        }
        
        // 脱敏邮箱
        result = result.replace(Regex("([a-zA-Z0-9])[a-zA-Z0-9._%+-]*(@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,})")) { 
            "${it.groupValues[1]}***${it.groupValues[2]}"
        }
        
        // 脱敏手机号 (中国)
        // The number must not run on into more digits, so an 18-digit identity number stays whole
        // for the rule below.
        result = result.replace(Regex("(1[3-9]\\d)\\d{4}(\\d{4})(?!\\d)")) { 
            "${it.groupValues[1]}****${it.groupValues[2]}"
        }
        
        // 脱敏身份证号 (中国)
        result = result.replace(Regex("(\\d{6})\\d{8}(\\d{4})")) { 
            "${it.groupValues[1]}********${it.groupValues[2]}"
        }
        
        // 脱敏银行卡号
        result = result.replace(Regex("(\\d{4})\\d{8,12}(\\d{4})")) { 
            "****${it.groupValues[2]}"
        }
        
        return result
    }

    /**
     * 脱敏邮箱地址
     */
    fun maskEmail(email: String): String {
        if (email.isBlank() || !email.contains("@")) return "***"
        val parts = email.split("@")
        // An address like a@b@c splits into three parts and is fully hidden.
        if (parts.size != 2) return "***"
        
        val localPart = parts[0]
        val domain = parts[1]
        
        return when {
            localPart.length <= 1 -> "*@$domain"
            else -> "${localPart.first()}***@$domain"
        }
    }

    /**
     * 脱敏 Token
     */
    fun maskToken(token: String): String {
        // Shorter tokens are fully hidden; abcdefgh12 becomes abcd***gh12.
        if (token.length < 8) return "***"
        return "${token.take(4)}***${token.takeLast(4)}"
    }

    /**
     * 脱敏手机号
     */
    fun maskPhone(phone: String): String {
        if (phone.length < 7) return "***"
        // For example, 13812345678 becomes 138****5678.
        return "${phone.take(3)}****${phone.takeLast(4)}"
    }
}
