/*
 * Runs a RecyclerView list through ListAdapter, with each row held as a view binding. bindAdapter
 * looks up VB's static inflate once by reflection and fills an AdapterConfig from the caller's
 * block. It then builds the adapter from both and attaches it together with the config's layout
 * manager. From then on the adapter calls the config's bindView for each bound row and itemClick
 * for each click, passing the binding, the item and the position.
 */
package com.lanrania.lib_base.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

/**
 * A list adapter whose rows are view bindings. What a row shows and what a click does come from
 * the AdapterConfig that bindAdapter fills.
 */
class ViewBindAdapter<T, VB : ViewBinding>(
    diffCallback: DiffUtil.ItemCallback<T>,
    private val inflate: (LayoutInflater, ViewGroup) -> VB,
    private val config: AdapterConfig<T, VB>
) : ListAdapter<T, ViewBindAdapter.BindingHolder<VB>>(diffCallback) {

    class BindingHolder<VB : ViewBinding>(val binding: VB) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingHolder<VB> {
        val holder = BindingHolder(inflate(LayoutInflater.from(parent.context), parent))
        /**
         * The listener is set once per holder and reads the position at click time, so a holder
         * rebound to another item reports the current one; NO_POSITION, while an item is being
         * removed or is not yet laid out, drops the click.
         */
        holder.itemView.setOnClickListener {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                config.itemClick?.invoke(holder.binding, getItem(position), position)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: BindingHolder<VB>, position: Int) {
        config.bindView?.invoke(holder.binding, getItem(position), position)
    }
}

/**
 * Holds the callbacks that bindAdapter's block sets; when they are left unset, rows bind nothing
 * and clicks do nothing.
 */
class AdapterConfig<T, VB : ViewBinding> {
    var layoutManger: RecyclerView.LayoutManager? = null
    var bindView: ((binding: VB, item: T, position: Int) -> Unit)? = null
        private set
    var itemClick: ((binding: VB, item: T, position: Int) -> Unit)? = null
        private set

    fun onBindView(block: (binding: VB, item: T, position: Int) -> Unit) {
        bindView = block
    }

    fun onItemClick(block: (binding: VB, item: T, position: Int) -> Unit) {
        itemClick = block
    }
}

/**
 * Builds a ViewBindAdapter whose rows are inflated through VB's static
 * inflate(LayoutInflater, ViewGroup, boolean), and sets it and its layout manager here.
 */
inline fun <T, reified VB : ViewBinding> RecyclerView.bindAdapter(
    dataDiffCallback: DiffUtil.ItemCallback<T>,
    adapterConfig: AdapterConfig<T, VB>.() -> Unit
): ViewBindAdapter<T, VB> {
    // Looked up once here rather than per row; the method is static, hence the null receiver when
    // it is invoked, and passing false leaves attaching the row to the RecyclerView.
    val inflateMethod = VB::class.java.getMethod(
        "inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType
    )
    val config = AdapterConfig<T, VB>().apply(adapterConfig)
    val adapter = ViewBindAdapter(dataDiffCallback, { inflater, parent ->
        inflateMethod.invoke(null, inflater, parent, false) as VB
    }, config)
    layoutManager = config.layoutManger
    this.adapter = adapter
    return adapter
}
