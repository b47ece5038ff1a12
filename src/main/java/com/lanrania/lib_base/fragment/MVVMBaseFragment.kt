/*
 * A base fragment that creates its binding and its ViewModel through subclass factories in
 * onCreateView. It then calls initView before initData in onViewCreated.
 */
package com.lanrania.lib_base.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import com.lanrania.lib_base.viewmodel.BaseViewModel

/**
 * The view comes from createViewBinding and the ViewModel from createViewModel. initView and
 * initData run once the view is created; binding stays usable until onDestroyView.
 */
abstract class MVVMBaseFragment<VM : BaseViewModel, VB : ViewBinding> : Fragment() {
    protected lateinit var binding: VB
    protected lateinit var viewModel: VM

    abstract fun createViewBinding(): VB

    abstract fun createViewModel(): VM

    abstract fun initView(containerView: View)

    abstract fun initData()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding comes first, so createViewModel may already use it; both run again each time
        // the view is re-created and replace the earlier objects.
        binding = createViewBinding()
        viewModel = createViewModel()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView receives the root view, which is the same object as binding.root.
        initView(view)
        initData()
    }
}
