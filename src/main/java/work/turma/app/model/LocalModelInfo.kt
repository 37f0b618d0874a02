package work.turma.app.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys decode without error.
 */
@Serializable
data class LocalModelInfo(
    val available: Boolean = false, // 是否有可用的本地模型
    val model: String? = null, // 当前端侧使用的模型名称
    val contextTokens: Int? = null, // 上下文 token 数
    val models: List<LocalModelOption> = emptyList(), // 可用模型列表
    val defaultModel: String? = null // 端侧默认模型
)
